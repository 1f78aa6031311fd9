/*
 * Unbinds the logged-in user's phone number after SMS verification. onCreate builds the views,
 * shows the masked number, and hands the stored number, the countdown label and the code-button
 * images to SendSMSUtils.init. Tapping unbind checks that a number and a code are present, then
 * posts member id, phone, code and the stored message id to Constants.UNBIND_PHONE. A "0" error
 * code clears the phone binding from the cached user info and closes the screen; other outcomes go
 * through ErrorUtils.
 */
package com.dalreno.sdk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalreno.sdk.Constants;
import com.dalreno.sdk.ErrorUtils;
import com.dalreno.sdk.http.HttpCallBackInterface;
import com.dalreno.sdk.http.HttpManger;
import com.dalreno.sdk.login.LoginFunc;
import com.dalreno.sdk.login.LoginManager;
import com.dalreno.sdk.utils.Encrypt;
import com.dalreno.sdk.utils.OtherUtils;
import com.dalreno.sdk.utils.SendSMSUtils;
import com.dalreno.sdk.utils.SharedPreferencesUtils;
import com.dalreno.sdk.utils.ViewUtils;

import org.apache.http.HttpEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解绑界面1
 * 
 * 
 */
public class UnbindActivity extends Activity implements View.OnClickListener {

	private TextView vqs_unbind_activity_back_tv;
	private TextView vqs_unbind_activity_userid_tv;
	private TextView vqs_unbind_activity_code_time_tv;
	private TextView vqs_unbind_activity_unbind_tv;
	private TextView vqs_unbind_activity_phonenumber_tv;
	private EditText vqs_unbind_activity_code_et;
	private ImageView vqs_unbind_activity_getcode_unclicked_iv;
	private ImageView vqs_unbind_activity_getcode_clicked_iv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ViewUtils.getIdByName(this, "layout",
				"vqs_unbind_activity"));
		initView();
		// sendSMS needs initView first, because it passes the countdown label and the two
		// code-button images found there.
		sendSMS();
	}

	private void sendSMS() {
		// SendSMSUtils drives the countdown label and the two button images for this number; the
		// last argument is the fixed flag "0".
		SendSMSUtils
				.init(this,
						LoginManager.getInstance().getUserInfo()
								.getPhonenumber(),
						vqs_unbind_activity_code_time_tv,
						vqs_unbind_activity_getcode_unclicked_iv,
						vqs_unbind_activity_getcode_clicked_iv, "0");
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		vqs_unbind_activity_back_tv = (TextView) ViewUtils.find(this, "id",
				"vqs_unbind_activity_back_tv");
		vqs_unbind_activity_userid_tv = (TextView) ViewUtils.find(this, "id",
				"vqs_unbind_activity_userid_tv");
		vqs_unbind_activity_code_time_tv = (TextView) ViewUtils.find(this, "id",
				"vqs_unbind_activity_code_time_tv");
		vqs_unbind_activity_phonenumber_tv = (TextView) ViewUtils.find(this,
				"id", "vqs_unbind_activity_phonenumber_tv");
		vqs_unbind_activity_code_et = (EditText) ViewUtils.find(this, "id",
				"vqs_unbind_activity_code_et");
		vqs_unbind_activity_getcode_unclicked_iv = (ImageView) ViewUtils.find(
				this, "id", "vqs_unbind_activity_getcode_unclicked_iv");
		vqs_unbind_activity_getcode_clicked_iv = (ImageView) ViewUtils.find(
				this, "id", "vqs_unbind_activity_getcode_clicked_iv");
		vqs_unbind_activity_unbind_tv = (TextView) ViewUtils.find(this, "id",
				"vqs_unbind_activity_unbind_tv");
		// LoginManager must already hold a user, because getUserInfo is dereferenced here without
		// a check.
		vqs_unbind_activity_userid_tv.setText("用户名:"
				+ LoginManager.getInstance().getUserInfo().getUsername());
		String phonenumber = LoginManager.getInstance().getUserInfo()
				.getPhonenumber();
		try {
			// Masks the middle four digits, so "12345678901" shows as "123****8901". A null number
			// or one shorter than 11 characters throws, which is caught and leaves the label
			// unset.
			vqs_unbind_activity_phonenumber_tv
					.setText(phonenumber.substring(0, 3)
							+ "****"
							+ phonenumber.substring(7, 11));
		} catch (Exception e) {
			e.printStackTrace();
		}
		vqs_unbind_activity_back_tv.setOnClickListener(this);
		vqs_unbind_activity_unbind_tv.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// 返回
		if (OtherUtils.isclicked(v, vqs_unbind_activity_back_tv)) {
			finish();
		}
		// 解绑
		else if (OtherUtils.isclicked(v, vqs_unbind_activity_unbind_tv)) {
			String phonenumber = LoginManager.getInstance().getUserInfo()
					.getPhonenumber();
			String code = vqs_unbind_activity_code_et.getText().toString();
			// The phone number comes from the stored user info, not from input; only the code is
			// typed by the user, and both must be non-empty.
			if (OtherUtils.isEmpty(phonenumber)) {
				Toast.makeText(this, "手机号不能为空", Toast.LENGTH_SHORT).show();
				return;
			}
			if (OtherUtils.isEmpty(code)) {
				Toast.makeText(this, "验证码不能为空", Toast.LENGTH_SHORT).show();
				return;
			}
			unbind(phonenumber, code);
		}
	}

	/**
	 * 解绑手机
	 * 
	 * @param phonenumber
	 * @param code
	 */
	private void unbind(String phonenumber, String code) {
		// msgid is read from shared preferences under LoginFunc.MSGID_SP and sent together with
		// the entered code.
		String msgid = SharedPreferencesUtils.getStringDate(LoginFunc.MSGID_SP);
		HttpEntity httpEntity = Encrypt.encryptWithABC(LoginManager
				.getInstance().getUserInfo().getMemberid(), phonenumber, code,
				msgid);
		HttpManger.getInstance().post(Constants.UNBIND_PHONE,
				new HttpCallBackInterface() {

					@Override
					public void onSuccess(String responseString) {
						try {
							responseString = Encrypt.decode(responseString);
							JSONObject jsonObject = new JSONObject(
									responseString);
							String error = jsonObject.getString("error");
							// An empty or non-"0" error code aborts. The server's msg is shown
							// only when it is non-empty, so a refusal without a message shows
							// nothing.
							if (OtherUtils.isEmpty(error)
									|| !error.equals("0")) {
								String msg = jsonObject.getString("msg");
								if (!OtherUtils.isEmpty(msg)) {
									ErrorUtils.Error(UnbindActivity.this, msg);
								}
								return;
							}
							// Local state changes only after the server confirms: unbind() on the
							// user info, then the phone is cleared and isbind is set to "0".
							LoginManager.getInstance().getUserInfo().unbind();
							Toast.makeText(UnbindActivity.this, "解绑成功",
									Toast.LENGTH_SHORT).show();
							LoginManager.getInstance().getUserInfo()
									.setPhonenumber("");
							LoginManager.getInstance().getUserInfo()
									.setIsbind("0");
							finish();
						} catch (JSONException e) {
							ErrorUtils.Error(UnbindActivity.this, "");
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(String errorInfo) {
						// Any transport failure is reported with the fixed "404" key, whatever
						// errorInfo says.
						ErrorUtils.Error(UnbindActivity.this, "404");
					}
				}, httpEntity);

	}

}
