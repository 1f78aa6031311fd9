/*
 * Creates a payment order on the server and routes the reply to the matching way of paying.
 * goToPay checks for an active connection, shows a spinner the user cannot cancel and calls post.
 * post builds the order JSON, encodes and compresses it, and sends it to GETORDERMESSAGE_URL. The
 * decoded reply then does one of four things: it reports an error, settles a platform-coin payment
 * at once and refreshes the balance through getCoin, opens a page through Web_Pay, or hands the
 * payload to HybridHttp.setCallback. Every path in the callback closes the spinner.
 */
package com.dalreno.sdk.pay;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.Toast;

import com.dalreno.sdk.Constants;
import com.dalreno.sdk.ErrorUtils;
import com.dalreno.sdk.UserInfo;
import com.dalreno.sdk.VqsManager;
import com.dalreno.sdk.http.HttpCallBackInterface;
import com.dalreno.sdk.http.HttpManger;
import com.dalreno.sdk.hybrid.HybridHttp;
import com.dalreno.sdk.login.LoginManager;
import com.dalreno.sdk.utils.DeviceUtils;
import com.dalreno.sdk.utils.Encrypt;
import com.dalreno.sdk.utils.JsonUtils;
import com.dalreno.sdk.utils.OtherUtils;
import com.dalreno.sdk.utils.ZipUtils;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONObject;

public class PayFunc {
	/**
	 * Values for pay_platform; PayActivity picks one from VqsManager.PAY_STYLE, and post() handles
	 * the two web values differently from the app values.
	 */
	public static final String PAY_STYLE_ALI_APP = "11";
	public static final String PAY_STYLE_WECHATE_APP = "21";
	public static final String PAY_STYLE_IPAYNOW_WEB = "12";
	public static final String PAY_STYLE_HFB_WEB = "22";

	public static void goToPay(final Activity context, String mhtOrderName, String mhtOrderAmt, String payChannelType,
			String paygameorder, String pay_style, String customparameter, String pay_platform) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when there is no network, so both checks are needed.
		// Without a connection only a toast is shown, and no listener is called.
		if (info != null && info.isConnected()) {
			ProgressDialog progressDialog = new ProgressDialog(context);
			progressDialog.setTitle("进度提示");
			progressDialog.setMessage("支付安全环境扫描");
			// Because it cannot be cancelled, the spinner stays up until post's callback cancels
			// or dismisses it.
			progressDialog.setCancelable(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.show();
			post(context, progressDialog, payChannelType, mhtOrderAmt, mhtOrderName, paygameorder, pay_style,
					customparameter, pay_platform);
		} else {
			Toast.makeText(context, "请检查网络配置", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * 获取用户平台币
	 */
	public static void getCoin() {
		// Sends the member id through Encrypt.encryptWithABC and, when error is "0", stores the
		// returned usercoin in the shared UserInfo. An empty usercoin keeps the old value, and
		// failures are dropped silently.
		HttpEntity entity = Encrypt.encryptWithABC(LoginManager.getInstance().getUserInfo().getMemberid());
		HttpManger.getInstance().post(Constants.GET_COIN, new HttpCallBackInterface() {

			@Override
			public void onSuccess(String result) {
				try {
					JSONObject json = new JSONObject(Encrypt.decode(result));
					String error = json.getString("error");
					if (error.equals("0")) {
						JSONObject data = json.getJSONObject("data");
						String usercoin = data.getString("usercoin");
						if (!OtherUtils.isEmpty(usercoin)) {
							LoginManager.getInstance().getUserInfo().setUsercoin(usercoin);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(String errorID) {

			}
		}, entity);
	}

	private static void post(final Activity activity, final ProgressDialog progressDialog, String payChannelType,
			String mhtOrderAmt, String mhtOrderName, String paygameorder, String pay_style, String customparameter,
			final String pay_platform) {
		UserInfo info = LoginManager.getInstance().getUserInfo();

		// Fields are given as alternating key and value arguments, so adding a field means adding
		// both, in that order.
		String s = JsonUtils.String2Json("game_id", DeviceUtils.gameid, "player_id", info.getPlayerid(), "member_id",
				info.getMemberid(), "channel_name", DeviceUtils.channel, "payChannelType", payChannelType,

				"mhtOrderAmt", mhtOrderAmt, "mhtOrderName", mhtOrderName, "paygameorder", paygameorder, "pay_style",
				pay_style,

				"customparameter", customparameter, "pay_platform", pay_platform,

				"game_package", activity.getPackageName()).toString();
		// The JSON text is encoded with Encrypt.encode, its bytes are compressed with ZipUtils,
		// and the result is sent raw as the request body.
		byte[] b = ZipUtils.compress(Encrypt.encode(s).getBytes());
		HttpEntity entity = new ByteArrayEntity(b);

		HttpManger.getInstance().post(Constants.GETORDERMESSAGE_URL, new HttpCallBackInterface() {
			@Override
			public void onSuccess(String result) {
				try {
					JSONObject json = new JSONObject(Encrypt.decode(result));
					String error = json.getString("error");
					// error 为 1 时返回错误信息

					if (error.equals("1")) {
						String msg = json.getString("msg");
						ErrorUtils.Error(activity, msg);
						progressDialog.cancel();
					} else {
						JSONObject data = json.getJSONObject("data");
						String pay_style = data.getString("pay_style");

						// A pay_style of "2" is fully handled here: success is reported with
						// nothing more to do, the coin balance is fetched again with getCoin, and
						// the activity finishes.
						if (pay_style.equals("2")) { // 支付方式2“平台币支付”
							Toast.makeText(activity, "支付成功", Toast.LENGTH_SHORT).show();
							VqsManager.getInstance().getPayListener().PaySuccess("平台币success");
							getCoin();
							activity.finish();
							progressDialog.cancel();
						} else {

							String datas = data.getString("data");

							// The two web styles open datas as a URL. Every other pay_platform,
							// including empty and "0", passes datas to HybridHttp.setCallback.
							if (pay_platform.equals(PAY_STYLE_IPAYNOW_WEB) || pay_platform.equals(PAY_STYLE_HFB_WEB)) {
								Web_Pay(activity, datas);
								progressDialog.dismiss();
							} else {
								progressDialog.dismiss();
								HybridHttp.setCallback(activity, datas, pay_platform);
							}
						}
					}
				} catch (Exception e) {
					// Any decode or JSON failure in the reply reports PayFailure with an empty
					// message.
					VqsManager.getInstance().getPayListener().PayFailure("");
					Toast.makeText(activity, "支付失败", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
					progressDialog.cancel();
				}
			}

			@Override
			public void onFailure(String errorID) {
				// Transport failures close the spinner and show a toast, but do not notify the pay
				// listener.
				progressDialog.cancel();
				Toast.makeText(activity, "链接异常", Toast.LENGTH_SHORT).show();
			}
		}, entity);
	}

	public static void Web_Pay(Activity activity, String url) {
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		activity.startActivity(intent);
	}

}
