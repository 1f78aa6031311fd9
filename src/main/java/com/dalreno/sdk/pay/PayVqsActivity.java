/*
 * Shows a top-up screen where the player picks a fixed amount from a six-tile grid or types a
 * platform-coin count, chooses Alipay, WeChat or QQ, and starts payment through PayFunc.goToPay.
 * The shared string mhtOrderAmt carries the chosen amount. setText writes it, the grid adapter
 * reads it to highlight the matching tile, and Pay sends it. onActivityResult maps the payment
 * screen's result to the VqsManager pay listener, and closes the activity only on success. On
 * creation it also fetches customer-service QQ numbers and a hotline to fill the notice text.
 */
package com.dalreno.sdk.pay;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalreno.sdk.Constants;
import com.dalreno.sdk.VqsManager;
import com.dalreno.sdk.http.HttpCallBackInterface;
import com.dalreno.sdk.http.HttpManger;
import com.dalreno.sdk.utils.Encrypt;
import com.dalreno.sdk.utils.OtherUtils;
import com.dalreno.sdk.utils.ViewUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class PayVqsActivity extends Activity implements View.OnClickListener{

	private TextView vqs_vqspay_activity_back_tv // 关闭按钮
			,vqs_vqspay_ali_tv // 支付宝
			,vqs_vqspay_wechat_tv // 微信
			,vqs_vqspay_qq_tv // QQ
	,vqs_pay_total_price_tv // 总价格
	,vqs_pay_total_coin_tv // 总平台币
	,vqs_pay_topay_tv// 充值
	,vqs_vqspay_activity_service_tv; // 客服
	
	private GridView pay_kinds_gridview; // 充值面值
	private EditText vqs_vqspay_set_et;
	/**
	 * Prices in yuan for the six grid tiles; each tile offers 100 platform coins per yuan, for
	 * example 50 gives 5000 coins.
	 */
	private int grid_coin[] = {20,30,50,100,200,500};
	/**
	 * Holds the tapped tile index 0 to 5, or 7 once the user types an amount.
	 */
	private int grid_position = 0;
	private GridAdapter adapter;
	private ImageView vqs_vqspay_ali_iv
			,vqs_vqspay_wechat_iv
			,vqs_vqspay_qq_iv;
	/**
	 * Read by Pay to pick the channel and by setKinds to show the matching tick icon.
	 */
	private int paykind = 0; /* 0:支付宝 1:微信 2:qq */
	/**
	 * mhtOrderAmt is the order amount in hundredths of the displayed price, kept as a string
	 * because goToPay takes it that way. paygameorder and customparameter are passed through
	 * empty.
	 */
	private String mhtOrderName = "Demo游戏"
			,mhtOrderAmt
			,paygameorder = ""
			,customparameter = "";

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(ViewUtils.getIdByName(this, "layout", "vqs_vqspay_activity"));
		// initView must run before getQQ, because the network callback writes into
		// vqs_vqspay_activity_service_tv.
		initView();
		getQQ();
	}
	
	// 初始化控件
	private void initView(){
		vqs_vqspay_activity_back_tv = (TextView) ViewUtils.find(this, "id", "vqs_vqspay_activity_back_tv");
		pay_kinds_gridview = (GridView) ViewUtils.find(this, "id", "pay_kinds_gridview");

		vqs_vqspay_set_et = (EditText) ViewUtils.find(this, "id", "vqs_vqspay_set_et");
		vqs_vqspay_ali_iv = (ImageView) ViewUtils.find(this, "id", "vqs_vqspay_ali_iv");
		vqs_vqspay_wechat_iv = (ImageView) ViewUtils.find(this, "id", "vqs_vqspay_wechat_iv");
		vqs_vqspay_qq_iv = (ImageView) ViewUtils.find(this, "id", "vqs_vqspay_qq_iv");
		vqs_vqspay_ali_tv = (TextView) ViewUtils.find(this, "id", "vqs_vqspay_ali_tv");
		vqs_vqspay_wechat_tv = (TextView) ViewUtils.find(this, "id", "vqs_vqspay_wechat_tv");
		vqs_vqspay_qq_tv = (TextView) ViewUtils.find(this, "id", "vqs_vqspay_qq_tv");
		vqs_pay_total_price_tv = (TextView) ViewUtils.find(this, "id", "vqs_pay_total_price_tv");
		vqs_pay_total_coin_tv = (TextView) ViewUtils.find(this, "id", "vqs_pay_total_coin_tv");
		vqs_pay_topay_tv = (TextView) ViewUtils.find(this, "id", "vqs_pay_topay_tv");
		vqs_vqspay_activity_service_tv = (TextView) ViewUtils.find(this, "id", "vqs_vqspay_activity_service_tv");

		vqs_vqspay_activity_back_tv.setOnClickListener(this);
		vqs_pay_topay_tv.setOnClickListener(this);
		vqs_vqspay_ali_tv.setOnClickListener(this);
		vqs_vqspay_wechat_tv.setOnClickListener(this);
		vqs_vqspay_qq_tv.setOnClickListener(this);
		
		adapter = new GridAdapter();
		pay_kinds_gridview.setAdapter(adapter);
		// Preselects the first tile: 100 * 20 gives "2000", so the first tile is drawn
		// highlighted.
		mhtOrderAmt = 100*(grid_coin[0])+"";
		vqs_vqspay_set_et.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Any non-empty input counts as a custom amount (position 7). Clearing the box
				// only resets the price label to "0" and leaves mhtOrderAmt unchanged; Pay then
				// stops because of that label.
				if(!OtherUtils.isEmpty(s.toString())){
					setText(7);
					grid_position = 7;
					adapter.notifyDataSetChanged();
				}else{
					vqs_pay_total_price_tv.setText("0");
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
	}
	
	// 位置小于6为固定面值，否则按输入的平台币数换算价格
	private void setText(int position){
		String coin = "0";
		// For positions below 6 the tile price in yuan is used directly. Otherwise the typed coin
		// count is divided by 100: typing "1500" shows "15.0" and sets mhtOrderAmt to round(15.0 *
		// 100) = "1500". The amount therefore equals the coin count.
		if(position < 6){
			coin = grid_coin[position]+"";
			vqs_pay_total_price_tv.setText(coin+".0");
		} else { 
			coin = vqs_vqspay_set_et.getText().toString();
			coin = Float.valueOf(coin)/100+"";
			vqs_pay_total_price_tv.setText(coin);
		}
		// Math.round turns the float back into a whole count of hundredths, so a value like 15.0 *
		// 100 becomes "1500" rather than a fractional string.
		mhtOrderAmt = Math.round(Float.valueOf(coin)*100)+"";
	}

	@Override
	public void onClick(View v) {
		if(OtherUtils.isclicked(v,vqs_vqspay_activity_back_tv)) {
			// Closing the screen reports a cancel to the SDK listener before the activity ends.
			VqsManager.getInstance().getPayListener().PayCancel("cancel");
			finish();
		}else if(OtherUtils.isclicked(v,vqs_pay_topay_tv)){
			Pay();
		} else if(OtherUtils.isclicked(v,vqs_vqspay_ali_tv)){
			paykind = 0;
			setKinds();
		}else if(OtherUtils.isclicked(v,vqs_vqspay_wechat_tv)){
			paykind = 1;
			setKinds();
		}else if(OtherUtils.isclicked(v,vqs_vqspay_qq_tv)){
			paykind = 2 ;
			setKinds();
		}
	}

	/**
	 * Hides all three tick icons first, so exactly one stays visible for paykind 0, 1 or 2.
	 */
	private void setKinds(){
		vqs_vqspay_ali_iv.setVisibility(View.INVISIBLE);
		vqs_vqspay_wechat_iv.setVisibility(View.INVISIBLE);
		vqs_vqspay_qq_iv.setVisibility(View.INVISIBLE);
		switch (paykind){
			case 0:
				vqs_vqspay_ali_iv.setVisibility(View.VISIBLE);
				break;
			case 1:
				vqs_vqspay_wechat_iv.setVisibility(View.VISIBLE);
				break;
			case 2:
				vqs_vqspay_qq_iv.setVisibility(View.VISIBLE);
				break;
		}
	}

	/**
	 * Always shows six tiles. It builds a fresh view per call and does not reuse convertView,
	 * which is what lets notifyDataSetChanged redraw the highlight.
	 */
	class GridAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return 6;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = View.inflate(PayVqsActivity.this, ViewUtils.getIdByName(PayVqsActivity.this, "layout", "vqs_payvqs_grid_item"),null);
			TextView vqs_vqspay_item_coin = (TextView) ViewUtils.find(v, "id", "vqs_vqspay_item_coin");
			TextView vqs_vqspay_item_price = (TextView) ViewUtils.find(v, "id", "vqs_vqspay_item_price");
			vqs_vqspay_item_coin.setText(grid_coin[position]*100+"平台币");
			vqs_vqspay_item_price.setText("售价 : "+grid_coin[position]+"元");

			// The highlight depends on mhtOrderAmt, not grid_position. Typing "5000" therefore
			// highlights the 50-yuan tile, while any amount that matches no tile leaves every tile
			// unhighlighted.
			if(Long.valueOf(mhtOrderAmt) != grid_coin[position]*100) {
				vqs_vqspay_item_coin.setTextColor(getResources().getColor(ViewUtils.getIdByName(PayVqsActivity.this, "color", "vqs_main_color")));
				vqs_vqspay_item_price.setTextColor(getResources().getColor(ViewUtils.getIdByName(PayVqsActivity.this, "color", "vqs_main_color")));
				v.setBackground(getResources().getDrawable(ViewUtils.getIdByName(PayVqsActivity.this, "drawable", "vqs_vqspay_item_unclick_bg")));
			}else {
				vqs_vqspay_item_coin.setTextColor(Color.WHITE);
				vqs_vqspay_item_price.setTextColor(Color.WHITE);
				v.setBackground(getResources().getDrawable(ViewUtils.getIdByName(PayVqsActivity.this, "drawable", "vqs_vqspay_item_clicked_bg")));
			}
			
			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// setText updates the amount, then the edit box is filled with the coin count.
					// That fires onTextChanged, which reruns setText(7): for the 50 tile, "5000" /
					// 100 gives 50.0 again, so the amount stays "5000".
					grid_position = position;
					setText(position);
					vqs_vqspay_set_et.setText(grid_coin[position]*100+"");
					adapter.notifyDataSetChanged();
				}
			});
			return v;
		}
	}

	private void Pay(){
		// Stops when the price label reads "0" (cleared input) or the amount is "0".
		if(vqs_pay_total_price_tv.getText().toString().equals("0") || mhtOrderAmt.equals("0")){return;}
		String pay_platform = "";
		// Maps VqsManager.PAY_STYLE to a platform: "0" gives the Alipay app, a value ending in
		// "12" gives iPayNow web, and one ending in "22" gives HFB web. Any other value leaves
		// pay_platform empty.
		if(VqsManager.PAY_STYLE.equals("0")){ // 默认
			pay_platform = PayFunc.PAY_STYLE_ALI_APP;
		}else if(VqsManager.PAY_STYLE.endsWith("12")){
			pay_platform = PayFunc.PAY_STYLE_IPAYNOW_WEB;
		}else if(VqsManager.PAY_STYLE.endsWith("22")){
			pay_platform = PayFunc.PAY_STYLE_HFB_WEB;
		} 
		switch (paykind){
			case 0: // 支付宝
				PayFunc.goToPay(this, mhtOrderName, mhtOrderAmt, "12", paygameorder, "2", customparameter, pay_platform);
				break;
			case 1:
				// The app route default is switched to the WeChat app for WeChat. Web platforms
				// are kept as they are.
				if(pay_platform.equals(PayFunc.PAY_STYLE_ALI_APP)){pay_platform = PayFunc.PAY_STYLE_WECHATE_APP;}
				PayFunc.goToPay(this, mhtOrderName, mhtOrderAmt, "13", paygameorder, "2", customparameter, pay_platform);  // 微信
				break;
			case 2:
				// QQ on the HFB web platform is refused with a toast, and no payment starts.
				if(pay_platform.equals(PayFunc.PAY_STYLE_HFB_WEB)){Toast.makeText(this, "暂不支持", Toast.LENGTH_SHORT).show(); return;}
				PayFunc.goToPay(this, mhtOrderName, mhtOrderAmt, "25", paygameorder, "2", customparameter, pay_platform); // qq
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result code 4128 carries respCode and respMessage extras. Each is checked on its own, so
		// a single result can reach the listener through both checks.
		if (resultCode == 4128) {
			String respCode = data.getExtras().getString("respCode"),
					respMessage = data.getExtras().getString("respMessage");
			if (!TextUtils.isEmpty(respCode)) {
				// On this path, "01" means success and closes the screen, "00" cancel and "-1"
				// failure. Cancel and failure keep the screen open so the user can retry.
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
			if (!TextUtils.isEmpty(respMessage)) {
				// respMessage is parsed by PayResult. Status "9000" is success; "8000", shown as
				// pending confirmation, is reported as a cancel. Anything else is a failure.
				PayResult result = new PayResult(respMessage);
				String resultStatus = result.getResultStatus();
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
			// Without data there is nothing to read, so the method returns before the super call.
			if (data == null) {
				return;
			}
			String respCode = data.getExtras().getString("respCode");
			String errorCode = data.getExtras().getString("errorCode");
			String respMsg = data.getExtras().getString("respMsg");
			StringBuilder temp=new StringBuilder();
			// On this path, "00" is success and "02" is cancel. "01" and "03" are both reported as
			// failure and add the error code and message to the toast. Other codes still show an
			// empty toast and call no listener.
			if("00".equals(respCode)){
				temp.append("交易状态:成功");
				VqsManager.getInstance().getPayListener().PaySuccess("success");
				finish();
			}
			if("02".equals(respCode)){
				temp.append("交易状态:取消");
				VqsManager.getInstance().getPayListener().PayCancel("cancel");
			}
			if("01".equals(respCode)){
				temp.append("交易状态:失败").append("\n").append("错误码:"+errorCode).append("原因:"+respMsg);
				VqsManager.getInstance().getPayListener().PayFailure("failure");
			}
			if("03".equals(respCode)){
				temp.append("交易状态:未知").append("\n").append("错误码:"+errorCode).append("原因:"+respMsg);
				VqsManager.getInstance().getPayListener().PayFailure("failure");
			}
			Toast.makeText(this, temp.toString(), Toast.LENGTH_SHORT).show();
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBackPressed() {
		// Back navigation reports a cancel before the default handling finishes the activity.
		VqsManager.getInstance().getPayListener().PayCancel("cancel");
		super.onBackPressed();
	}

	// 获取客服QQ和热线
	private void getQQ(){
		HttpManger.getInstance().post(Constants.QQ_SERVER, new HttpCallBackInterface() {
			@Override
			public void onSuccess(String result) {
				try {
					// The response body is passed through Encrypt.decode before JSON parsing. The
					// text is filled only when "error" is "0".
					JSONObject json = new JSONObject(Encrypt.decode(result));
					String error = json.getString("error");
					if(!OtherUtils.isEmpty(error) && error.equals("0")){
						JSONObject data = json.getJSONObject("data");
						JSONArray qq = data.getJSONArray("qq");
						String qq1 = "",qq2 = "",phone = "";
						// Takes at most the first two entries of the "qq" array, and leaves a QQ
						// slot empty when entries are missing.
						if(!OtherUtils.isEmpty(qq) && qq.length()>0){
							qq1 = qq.getJSONObject(0).getString("qq");
							if(qq.length()>1){
								qq2 = qq.getJSONObject(1).getString("qq");
							}
						}
						phone = data.getString("hotline");
						vqs_vqspay_activity_service_tv.setText("温馨提示：\n支付成功后，可能会有5-10分钟延迟，如有问题请联系客服\n客服QQ1："+qq1+"   客服QQ2："+qq2+" \n24小时热线: "+phone);
					}
				}catch (Exception e){
					// A malformed or undecodable response is only printed, and the service text
					// keeps its layout default.
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(String errorID) {

			}
		});
	}
}
