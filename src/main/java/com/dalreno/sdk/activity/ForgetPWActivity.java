/*
 * Resets a forgotten password for a phone number: the user enters the phone, an SMS code and a new
 * password. SendSMSUtils drives the code request and countdown on the views handed to it. change
 * checks the fields and a message id from shared preferences, then posts them encrypted to
 * FORGET_PWD. On success it stores the returned account with the MD5 of the new password,
 * refreshes the login view and closes. Separately, getQQ fetches a customer-service QQ number to
 * display.
 */
package com.dalreno.sdk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalreno.sdk.Constants;
import com.dalreno.sdk.ErrorUtils;
import com.dalreno.sdk.http.HttpCallBackInterface;
import com.dalreno.sdk.http.HttpManger;
import com.dalreno.sdk.login.LoginFunc;
import com.dalreno.sdk.login.LoginManager;
import com.dalreno.sdk.utils.Encrypt;
import com.dalreno.sdk.utils.IDUtils;
import com.dalreno.sdk.utils.Md5Util;
import com.dalreno.sdk.utils.OtherUtils;
import com.dalreno.sdk.utils.SendSMSUtils;
import com.dalreno.sdk.utils.SharedPreferencesUtils;
import com.dalreno.sdk.utils.ViewUtils;

import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class ForgetPWActivity extends Activity implements View.OnClickListener {

	private TextView vqs_forgetpw_activity_qq_tv, vqs_forgetpw_activity_code_time_tv, vqs_forgetpw_activity_change_tv,
			vqs_forgetpw_activity_back_tv;
	private EditText vqs_forgetpw_activity_phonenumber_et, vqs_forgetpw_activity_code_et,
			vqs_forgetpw_activity_newpw_et;
	private ImageView vqs_forgetpw_activity_getcode_unclicked_iv, vqs_forgetpw_activity_getcode_clicked_iv;
	private RelativeLayout vqs_forget_pw_activity_loading_rl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ViewUtils.getIdByName(this, "layout", "vqs_forget_pw_activity"));
		initView();
		// initSMS must follow initView because it receives the views that initView looks up.
		initSMS();
		getQQ();
	}

	private void initSMS() {
		SendSMSUtils.init(this, vqs_forgetpw_activity_phonenumber_et, vqs_forgetpw_activity_code_time_tv,
				vqs_forgetpw_activity_getcode_unclicked_iv, vqs_forgetpw_activity_getcode_clicked_iv, "0");
	}

	private void getQQ() {
		// Posts without a body; on failure or a bad reply the label keeps its layout text.
		HttpManger.getInstance().post(Constants.QQ_SERVER, new HttpCallBackInterface() {

			@Override
			public void onSuccess(String result) {
				try {
					JSONObject json = new JSONObject(Encrypt.decode(result));
					String error = json.getString("error");
					if (!OtherUtils.isEmpty(error) && error.equals("0")) {
						JSONObject data = json.getJSONObject("data");
						JSONArray qq = data.getJSONArray("qq");
						// Only the first entry's qq value is shown.
						if (!OtherUtils.isEmpty(qq) && qq.length() > 0) {
							String qq1 = qq.getJSONObject(0).getString("qq");
							vqs_forgetpw_activity_qq_tv.setText("客服QQ : " + qq1);
						}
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

	private void initView() {
		vqs_forgetpw_activity_qq_tv = (TextView) ViewUtils.find(this, "id", "vqs_forgetpw_activity_qq_tv");
		vqs_forgetpw_activity_phonenumber_et = (EditText) ViewUtils.find(this, "id",
				"vqs_forgetpw_activity_phonenumber_et");
		vqs_forgetpw_activity_code_et = (EditText) ViewUtils.find(this, "id", "vqs_forgetpw_activity_code_et");
		vqs_forgetpw_activity_newpw_et = (EditText) ViewUtils.find(this, "id", "vqs_forgetpw_activity_newpw_et");
		vqs_forgetpw_activity_getcode_unclicked_iv = (ImageView) ViewUtils.find(this, "id",
				"vqs_forgetpw_activity_getcode_unclicked_iv");
		vqs_forgetpw_activity_getcode_clicked_iv = (ImageView) ViewUtils.find(this, "id",
				"vqs_forgetpw_activity_getcode_clicked_iv");
		vqs_forgetpw_activity_code_time_tv = (TextView) ViewUtils.find(this, "id",
				"vqs_forgetpw_activity_code_time_tv");
		vqs_forgetpw_activity_change_tv = (TextView) ViewUtils.find(this, "id", "vqs_forgetpw_activity_change_tv");
		vqs_forget_pw_activity_loading_rl = (RelativeLayout) ViewUtils.find(this, "id",
				"vqs_forget_pw_activity_loading_rl");
		vqs_forgetpw_activity_back_tv = (TextView) ViewUtils.find(this, "id", "vqs_forgetpw_activity_back_tv");
		vqs_forgetpw_activity_back_tv.setOnClickListener(this);
		// The change button has its own listener that calls change, while the activity's onClick
		// handles only the back button.
		vqs_forgetpw_activity_change_tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				change();
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (OtherUtils.isclicked(v, vqs_forgetpw_activity_back_tv)) {
			finish();
		}
	}

	/**
	 * 修改密码
	 */
	private void change() {
		final String phonenumber = vqs_forgetpw_activity_phonenumber_et.getText().toString();
		final String code = vqs_forgetpw_activity_code_et.getText().toString();
		final String pw = vqs_forgetpw_activity_newpw_et.getText().toString();
		// The message id must already be stored under LoginFunc.MSGID_SP; if it is empty the user
		// is told to request the code again.
		String msgid = SharedPreferencesUtils.getStringDate(LoginFunc.MSGID_SP);
		// Checks run in order and the first empty field stops with a toast, so no request is sent
		// until all four are present.
		if (OtherUtils.isEmpty(phonenumber)) {
			Toast.makeText(this, "手机号不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		if (OtherUtils.isEmpty(code)) {
			Toast.makeText(this, "验证码不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		if (OtherUtils.isEmpty(pw)) {
			Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		if (OtherUtils.isEmpty(msgid)) {
			Toast.makeText(this, "获取验证码有误,请重新获取", Toast.LENGTH_SHORT).show();
			return;
		}
		// The overlay stays visible until either callback hides it.
		vqs_forget_pw_activity_loading_rl.setVisibility(View.VISIBLE);
		// The body carries phone, code, message id, the MD5 of the new password and the password
		// itself, in that order.
		HttpEntity entity = Encrypt.encryptWithABC(phonenumber, code, msgid, Md5Util.md5(pw), pw);
		HttpManger.getInstance().post(Constants.FORGET_PWD, new HttpCallBackInterface() {

			@Override
			public void onSuccess(String result) {
				try {
					vqs_forget_pw_activity_loading_rl.setVisibility(View.INVISIBLE);
					JSONObject json = new JSONObject(Encrypt.decode(result));
					String error = json.getString("error");
					// An error value of "0" means the reset succeeded and data holds the account
					// name.
					if (!OtherUtils.isEmpty(error) && error.equals("0")) {
						JSONObject data = json.getJSONObject("data");
						String account = data.getString("account");
						// Saves the account with the hashed new password and refreshes the login
						// view so it shows the updated credentials before this screen closes.
						IDUtils.setUserID(account, Md5Util.md5(pw));
						LoginManager.getInstance().getLoginView().updata();
						Toast.makeText(ForgetPWActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
						finish();
					} else {
						String msg = json.getString("msg");
						// Any other error value shows the server's message.
						ErrorUtils.Error(ForgetPWActivity.this, msg);
					}

				} catch (Exception e) {
					// Parse failures end here; the overlay is already hidden because that is the
					// first statement in the try.
					Toast.makeText(ForgetPWActivity.this, "修改失败,有疑问请联系客服", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(String errorID) {
				// A network failure hides the overlay and shows the same failure toast as a parse
				// error.
				vqs_forget_pw_activity_loading_rl.setVisibility(View.INVISIBLE);
				Toast.makeText(ForgetPWActivity.this, "修改失败,有疑问请联系客服", Toast.LENGTH_SHORT).show();
			}
		}, entity);
	}
}
