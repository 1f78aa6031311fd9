/*
 * Shows a checkout screen for a game order passed in the starting Intent, lets the user pick one
 * of four payment modes and hands the order to PayFunc.goToPay. The chosen mode lives in the mode
 * field, which only setMode writes, and the totals switch between the amount in yuan and the raw
 * amount labelled as platform coin. Results come back through onActivityResult, which maps two
 * response formats to PaySuccess, PayCancel or PayFailure on the listener held by VqsManager. Back
 * presses also report PayCancel, and a side request fills in the service contact text.
 */
package com.dalreno.sdk.pay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalreno.sdk.Constants;
import com.dalreno.sdk.VqsManager;
import com.dalreno.sdk.http.HttpCallBackInterface;
import com.dalreno.sdk.http.HttpManger;
import com.dalreno.sdk.login.LoginManager;
import com.dalreno.sdk.utils.Encrypt;
import com.dalreno.sdk.utils.OtherUtils;
import com.dalreno.sdk.utils.ViewUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class PayActivity extends Activity implements View.OnClickListener {
	private TextView vqs_vqspay_activity_back_tv;
	private TextView vqs_vqspay_price_tv;
	private TextView vqs_vqspay_456_tv;
	private TextView vqs_vqspay_ali_tv;
	private TextView vqs_vqspay_wechat_tv;
	private TextView vqs_vqspay_qq_tv;
	private TextView vqs_pay_total_price_tv;
	private TextView vqs_pay_total_coin_tv;
	private TextView vqs_pay_topay_tv;
	private TextView vqs_pay_activity_service_tv;
	private TextView vqs_vqspay_coin_tv;

	private ImageView vqs_vqspay_456_iv;
	private ImageView vqs_vqspay_ali_iv;
	private ImageView vqs_vqspay_wechat_iv;
	private ImageView vqs_vqspay_qq_iv;

	/**
	 * Selected payment mode, 0 to 3 as documented on setMode. onCreate sets it to 1 before the
	 * user can tap anything, and Pay() reads it to choose the channel type.
	 */
	private int mode = 0;

	/**
	 * This is only a default: onCreate overwrites it with the productname extra, which is null if
	 * the caller did not set that extra.
	 */
	private String mhtOrderName = "vqs游戏";

	/**
	 * Order amount exactly as received, a string in fen, passed unchanged to goToPay.
	 */
	private String mhtOrderAmt;

	/**
	 * mhtOrderAmt divided by 100, as text for display; it stays null if the amount does not parse.
	 */
	private String money;

	private String paygameorder;

	private String customparameter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ViewUtils.getIdByName(this, "layout", "vqs_pay_activity"));
		// initView must run before setText and setMode, because both of them write to the views it
		// looks up.
		initView();

		Intent intent = getIntent();
		paygameorder = intent.getStringExtra("paygameorder");
		mhtOrderAmt = intent.getStringExtra("money");
		mhtOrderName = intent.getStringExtra("productname");
		try {
			// amount is passed in fen, shown in yuan
			money = (Float.valueOf(mhtOrderAmt) / 100) + "";
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "支付金额异常", Toast.LENGTH_SHORT).show();
		}
		customparameter = intent.getStringExtra("customparameter");
		setText();

		// The request runs independently of checkout, and its callback writes the service text
		// whenever the reply arrives.
		getQQ();
		// Preselects mode 1 so that a selection marker and the totals are already shown before any
		// tap.
		setMode(1);
	}

	private void setText() {
		vqs_vqspay_price_tv.setText(money);
		vqs_pay_total_price_tv.setText(money);
	}

	private void initView() {
		vqs_vqspay_activity_back_tv = (TextView) ViewUtils.find(this, "id", "vqs_vqspay_activity_back_tv");
		vqs_vqspay_price_tv = (TextView) ViewUtils.find(this, "id", "vqs_vqspay_price_tv");
		vqs_vqspay_456_tv = (TextView) ViewUtils.find(this, "id", "vqs_vqspay_456_tv");
		vqs_vqspay_ali_tv = (TextView) ViewUtils.find(this, "id", "vqs_vqspay_ali_tv");
		vqs_vqspay_wechat_tv = (TextView) ViewUtils.find(this, "id", "vqs_vqspay_wechat_tv");
		vqs_vqspay_qq_tv = (TextView) ViewUtils.find(this, "id", "vqs_vqspay_qq_tv");

		vqs_pay_total_price_tv = (TextView) ViewUtils.find(this, "id", "vqs_pay_total_price_tv");
		vqs_pay_total_coin_tv = (TextView) ViewUtils.find(this, "id", "vqs_pay_total_coin_tv");

		vqs_pay_topay_tv = (TextView) ViewUtils.find(this, "id", "vqs_pay_topay_tv");

		vqs_vqspay_456_iv = (ImageView) ViewUtils.find(this, "id", "vqs_vqspay_456_iv");
		vqs_vqspay_ali_iv = (ImageView) ViewUtils.find(this, "id", "vqs_vqspay_ali_iv");
		vqs_vqspay_wechat_iv = (ImageView) ViewUtils.find(this, "id", "vqs_vqspay_wechat_iv");
		vqs_vqspay_qq_iv = (ImageView) ViewUtils.find(this, "id", "vqs_vqspay_qq_iv");

		vqs_vqspay_coin_tv = (TextView) ViewUtils.find(this, "id", "vqs_vqspay_coin_tv");
		vqs_pay_activity_service_tv = (TextView) ViewUtils.find(this, "id", "vqs_pay_activity_service_tv");

		// Reads the coin balance cached in LoginManager's user info once, at creation; nothing in
		// this class refreshes the label later.
		vqs_vqspay_coin_tv.setText("平台币余额:" + LoginManager.getInstance().getUserInfo().getUsercoin());

		// All clickable views share this activity's onClick, which tells them apart with
		// OtherUtils.isclicked.
		vqs_vqspay_activity_back_tv.setOnClickListener(this);
		vqs_vqspay_456_tv.setOnClickListener(this);
		vqs_vqspay_ali_tv.setOnClickListener(this);
		vqs_vqspay_wechat_tv.setOnClickListener(this);
		vqs_vqspay_qq_tv.setOnClickListener(this);
		vqs_pay_topay_tv.setOnClickListener(this);

	}

	/**
	 * 设置支付方式
	 * @param position
	 *            0:平台币支付，1：支付宝支付，2：微信支付，3：qq支付
	 */
	private void setMode(int position) {
		// Hides all four markers and resets the totals to the yuan amount, then the switch shows
		// exactly one marker. An unlisted position leaves every marker hidden.
		mode = position;
		vqs_vqspay_456_iv.setVisibility(View.INVISIBLE);
		vqs_vqspay_ali_iv.setVisibility(View.INVISIBLE);
		vqs_vqspay_wechat_iv.setVisibility(View.INVISIBLE);
		vqs_vqspay_qq_iv.setVisibility(View.INVISIBLE);

		vqs_pay_total_price_tv.setText(money);
		vqs_pay_total_coin_tv.setText("元");
		switch (mode) {
		case 0:
			vqs_vqspay_456_iv.setVisibility(View.VISIBLE);
			// Mode 0 shows the unscaled amount re-parsed as a float, so "650" shows 650.0 平台币
			// instead of 6.5 元.
			vqs_pay_total_price_tv.setText(Float.valueOf(mhtOrderAmt) + "");
			vqs_pay_total_coin_tv.setText("平台币");
			break;
		case 1:
			vqs_vqspay_ali_iv.setVisibility(View.VISIBLE);
			break;
		case 2:
			vqs_vqspay_wechat_iv.setVisibility(View.VISIBLE);
			break;
		case 3:
			vqs_vqspay_qq_iv.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		// Leaving through the back label reports a cancel before finishing, the same as
		// onBackPressed.
		if (OtherUtils.isclicked(v, vqs_vqspay_activity_back_tv)) {
			VqsManager.getInstance().getPayListener().PayCancel("cancel");
			finish();
		} else if (OtherUtils.isclicked(v, vqs_vqspay_456_tv)) {
			setMode(0);
		} else if (OtherUtils.isclicked(v, vqs_vqspay_ali_tv)) {
			setMode(1);
		} else if (OtherUtils.isclicked(v, vqs_vqspay_wechat_tv)) {
			setMode(2);
		} else if (OtherUtils.isclicked(v, vqs_vqspay_qq_tv)) {
			setMode(3);
		} else if (OtherUtils.isclicked(v, vqs_pay_topay_tv)) {
			Pay();
		}
	}

	private void Pay() {
		String pay_platform = "";
		// pay_platform comes from VqsManager.PAY_STYLE. Exactly "0" gives PAY_STYLE_ALI_APP, a
		// value ending in "12" or "22" gives the matching web style, and anything else leaves it
		// empty. Because the later tests use endsWith, "112" also maps to PAY_STYLE_IPAYNOW_WEB.
		if (VqsManager.PAY_STYLE.equals("0")) {
			pay_platform = PayFunc.PAY_STYLE_ALI_APP;
		} else if (VqsManager.PAY_STYLE.endsWith("12")) {
			pay_platform = PayFunc.PAY_STYLE_IPAYNOW_WEB;
		} else if (VqsManager.PAY_STYLE.endsWith("22")) {
			pay_platform = PayFunc.PAY_STYLE_HFB_WEB;
		}

		switch (mode) {
		case 0:
			// Mode 0 always sends pay_platform "0" with channel type "666" and ignores the value
			// chosen above.
			PayFunc.goToPay(this, mhtOrderName, mhtOrderAmt, "666", paygameorder, "1", customparameter, "0");
			break;
		case 1:
			PayFunc.goToPay(this, mhtOrderName, mhtOrderAmt, "12", paygameorder, "1", customparameter, pay_platform);
			break;
		case 2:
			// Only the app style is swapped to PAY_STYLE_WECHATE_APP; the web styles and the empty
			// value pass through unchanged.
			if (pay_platform.equals(PayFunc.PAY_STYLE_ALI_APP)) {
				pay_platform = PayFunc.PAY_STYLE_WECHATE_APP;
			}

			PayFunc.goToPay(this, mhtOrderName, mhtOrderAmt, "13", paygameorder, "1", customparameter, pay_platform);
			break;
		case 3:
			// Mode 3 stops here with a toast when the platform is PAY_STYLE_HFB_WEB, so no request
			// is sent.
			if (pay_platform.equals(PayFunc.PAY_STYLE_HFB_WEB)) {
				Toast.makeText(this, "暂不支持", Toast.LENGTH_SHORT).show();
				return;
			}
			PayFunc.goToPay(this, mhtOrderName, mhtOrderAmt, "25", paygameorder, "1", customparameter, pay_platform);
			break;

		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// resultCode 4128 selects a format carrying respCode and respMessage. Any other result
		// code is read as a format with respCode, errorCode and respMsg.
		if (resultCode == 4128) {

			String respCode = data.getExtras().getString("respCode");
			String respMessage = data.getExtras().getString("respMessage");
			// respCode: "01" 成功, "00" 取消, "-1" 失败
			if (!TextUtils.isEmpty(respCode)) {
				// Only "01" finishes the activity; cancel and failure keep the screen open so the
				// user can try another mode.
				if ("01".equals(respCode)) {
					Toast.makeText(getApplicationContext(), "支付成功", Toast.LENGTH_SHORT).show();
					VqsManager.getInstance().getPayListener().PaySuccess("success");
					finish();
				}
				if ("00".equals(respCode)) {
					Toast.makeText(getApplicationContext(), "支付取消", Toast.LENGTH_SHORT).show();
					VqsManager.getInstance().getPayListener().PayCancel("cancel");

				}
				if ("-1".equals(respCode)) {
					Toast.makeText(getApplicationContext(), "支付失败", Toast.LENGTH_SHORT).show();
					VqsManager.getInstance().getPayListener().PayFailure("failure");
				}
			}
			// This block does not depend on the respCode block, so when both extras are present
			// each block calls the listener on its own.
			if (!TextUtils.isEmpty(respMessage)) {
				PayResult payResult = new PayResult(respMessage);
				String resultStatus = payResult.getResultStatus();
				// resultStatus 为“9000”代表支付成功，“8000”代表结果确认中
				if (TextUtils.equals(resultStatus, "9000")) {
					Toast.makeText(this, "支付成功", Toast.LENGTH_SHORT).show();
					VqsManager.getInstance().getPayListener().PaySuccess("success");
					finish();
				} else if (TextUtils.equals(resultStatus, "8000")) {
					Toast.makeText(this, "支付结果确认中", Toast.LENGTH_SHORT).show();
					VqsManager.getInstance().getPayListener().PayCancel("cancel");
				} else {
					Toast.makeText(this, "支付失败", Toast.LENGTH_SHORT).show();
					VqsManager.getInstance().getPayListener().PayFailure("failure");
				}
			}
		} else {
			// Without data there is nothing to read, so the listener is not called on this path.
			if (data == null) {
				return;
			}
			/**
			 * respCode: "00" 成功, "02" 取消, "01" 失败, "03" 未知
			 */
			String respCode = data.getExtras().getString("respCode");
			String errorCode = data.getExtras().getString("errorCode");
			String respMsg = data.getExtras().getString("respMsg");

			StringBuilder temp = new StringBuilder();
			// Only "00" finishes the activity; "01" and "03" both map to PayFailure and add
			// errorCode and respMsg to the toast. An unlisted code leaves temp empty, and the
			// toast shown is empty.
			if (respCode.equals("00")) {
				temp.append("交易状态:成功");
				VqsManager.getInstance().getPayListener().PaySuccess("success");
				finish();
			}
			if (respCode.equals("02")) {
				temp.append("交易状态:取消");
				VqsManager.getInstance().getPayListener().PayCancel("cancel");
			}
			if (respCode.equals("01")) {
				temp.append("交易状态:失败").append("\n").append("错误码:" + errorCode).append("原因:" + respMsg);
				VqsManager.getInstance().getPayListener().PayFailure("failure");
			}
			if (respCode.equals("03")) {
				temp.append("交易状态:未知").append("\n").append("错误码:" + errorCode).append("原因:" + respMsg);
				VqsManager.getInstance().getPayListener().PayFailure("failure");
			}

			Toast.makeText(this, temp.toString(), Toast.LENGTH_SHORT).show();
			super.onActivityResult(requestCode, resultCode, data);
		}

	}

	@Override
	public void onBackPressed() {
		// The cancel is reported before super, so the listener hears of it before the default back
		// handling finishes the activity.
		VqsManager.getInstance().getPayListener().PayCancel("cancel");
		super.onBackPressed();
	}

	private void getQQ() {
		HttpManger.getInstance().post(Constants.QQ_SERVER, new HttpCallBackInterface() {

			@Override
			public void onSuccess(String result) {
				try {
					// The reply passes through Encrypt.decode before JSON parsing; a parse error
					// or a missing key lands in the catch and leaves the service text unchanged.
					JSONObject json = new JSONObject(Encrypt.decode(result));

					String error = json.getString("error");
					// An empty error stops here; only "0" goes on to read data, and any other
					// value is ignored.
					if (OtherUtils.isEmpty(error)) {
						return;
					}
					if (error.equals("0")) {
						JSONObject data = json.getJSONObject("data");
						JSONArray qq = data.getJSONArray("qq");
						String qq1 = "";
						String qq2 = "";
						String phone = "";
						// At most two entries are read: with one entry qq2 stays empty, and any
						// entries after the second are ignored.
						if (!OtherUtils.isEmpty(qq)) {
							if (qq.length() > 0) {
								JSONObject jsonObject1 = qq.getJSONObject(0);
								qq1 = jsonObject1.getString("qq");

							}
							if (qq.length() > 1) {
								JSONObject jsonObject1 = qq.getJSONObject(1);
								qq2 = jsonObject1.getString("qq");

							}
						}
						// hotline is required: if it is absent, getString throws and the text is
						// not set, even when qq entries were read.
						phone = data.getString("hotline");

						vqs_pay_activity_service_tv.setText("温馨提示：\n支付成功后，可能会有5-10分钟延迟，如有问题请联系客服\n客服QQ1："
								+ qq1 + "   客服QQ2：" + qq2 + " \n24小时热线: " + phone);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onFailure(String errorID) {

			}
		});
	}
}
