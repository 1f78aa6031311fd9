/*
 * Unbinds the phone number by the account route: besides the SMS code, the user enters a username
 * that replaces the cached one. The flow matches the single-step unbind screen, running initView,
 * then SendSMSUtils.init with the stored number, then checks in onClick and a post to
 * Constants.UNBIND_PHONE_BY_ACCOUNT. On success the cached user info loses its phone and takes the
 * new username. IDUtils then stores the username with the current password and deletes the entry
 * under the old phone number.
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
import com.dalreno.sdk.utils.IDUtils;
import com.dalreno.sdk.utils.OtherUtils;
import com.dalreno.sdk.utils.SendSMSUtils;
import com.dalreno.sdk.utils.SharedPreferencesUtils;
import com.dalreno.sdk.utils.ViewUtils;

import org.apache.http.HttpEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解绑2
 * 
 * 
 */
public class UnbindActivity2 extends Activity implements View.OnClickListener {

	private TextView vqs_unbind2_activity_back_tv;
	private TextView vqs_unbind2_activity_phonenumber_tv;
	private EditText vqs_unbind2_activity_code_et;
	private EditText vqs_unbind2_activity_username_et;
	private TextView vqs_unbind2_activity_unbind_tv;
	private TextView vqs_unbind2_activity_code_time_tv;
	private ImageView vqs_unbind2_activity_getcode_unclicked_iv;
	private ImageView vqs_unbind2_activity_getcode_clicked_iv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ViewUtils.getIdByName(this, "layout",
				"vqs_unbind2_activity"));
		initView();
		// Called after initView so that the countdown label and the button images passed to
		// SendSMSUtils already exist.
		sendSMS();
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		vqs_unbind2_activity_back_tv = (TextView) ViewUtils.find(this, "id",
				"vqs_unbind2_activity_back_tv");
		vqs_unbind2_activity_phonenumber_tv = (TextView) ViewUtils.find(this,
				"id", "vqs_unbind2_activity_phonenumber_tv");
		vqs_unbind2_activity_code_et = (EditText) ViewUtils.find(this, "id",
				"vqs_unbind2_activity_code_et");
		vqs_unbind2_activity_username_et = (EditText) ViewUtils.find(this, "id",
				"vqs_unbind2_activity_username_et");
		vqs_unbind2_activity_unbind_tv = (TextView) ViewUtils.find(this, "id",
				"vqs_unbind2_activity_unbind_tv");
		vqs_unbind2_activity_code_time_tv = (TextView) ViewUtils.find(this,
				"id", "vqs_unbind2_activity_code_time_tv");
		vqs_unbind2_activity_getcode_unclicked_iv = (ImageView) ViewUtils.find(
				this, "id", "vqs_unbind2_activity_getcode_unclicked_iv");
		vqs_unbind2_activity_getcode_clicked_iv = (ImageView) ViewUtils.find(
				this, "id", "vqs_unbind2_activity_getcode_clicked_iv");
		vqs_unbind2_activity_back_tv.setOnClickListener(this);
		vqs_unbind2_activity_unbind_tv.setOnClickListener(this);
		String phonenumber = LoginManager.getInstance().getUserInfo()
				.getPhonenumber();
		try {
			// Shows the first three digits, four stars and characters 8 to 11, so "12345678901"
			// displays "123****8901". A null or short number throws; the exception is caught and
			// the label stays as the layout defines it.
			vqs_unbind2_activity_phonenumber_tv.setText(phonenumber.substring(
					0, 3)
					+ "****"
					+ phonenumber
							.substring(7, 11));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 发送验证码
	 */
	private void sendSMS() {
		SendSMSUtils
				.init(this,
						LoginManager.getInstance().getUserInfo()
								.getPhonenumber(),
						vqs_unbind2_activity_code_time_tv,
						vqs_unbind2_activity_getcode_unclicked_iv,
						vqs_unbind2_activity_getcode_clicked_iv, "0");
	}

	@Override
	public void onClick(View v) {
		// 返回
		if (OtherUtils.isclicked(v, vqs_unbind2_activity_back_tv)) {
			finish();
		}
		// 解绑
		else if (OtherUtils.isclicked(v, vqs_unbind2_activity_unbind_tv)) {
			String phonenumber = LoginManager.getInstance().getUserInfo()
					.getPhonenumber();
			String code = vqs_unbind2_activity_code_et.getText().toString();
			String username = vqs_unbind2_activity_username_et.getText()
					.toString();
			// The checks run in the order phone, code, username, and the first empty value stops
			// with its own toast, so only one message shows per tap.
			if (OtherUtils.isEmpty(phonenumber)) {
				Toast.makeText(this, "手机号不能为空", Toast.LENGTH_SHORT).show();
				return;
			}
			if (OtherUtils.isEmpty(code)) {
				Toast.makeText(this, "验证码不能为空", Toast.LENGTH_SHORT).show();
				return;
			}
			if (OtherUtils.isEmpty(username)) {
				Toast.makeText(this, "用户名不能为空", Toast.LENGTH_SHORT).show();
				return;
			}
			unbind(phonenumber, code, username);
		}
	}

	/**
	 * 解绑
	 * 
	 * @param phonenumber
	 * @param code
	 * @param username
	 */
	private void unbind(final String phonenumber, String code, final String username) {
		// Unlike the plain unbind request, the body also carries the username. phonenumber and
		// username are final because the callback uses them after the request returns.
		String msgid = SharedPreferencesUtils.getStringDate(LoginFunc.MSGID_SP);
		HttpEntity httpEntity = Encrypt.encryptWithABC(LoginManager
				.getInstance().getUserInfo().getMemberid(), phonenumber, code,
				msgid, username);
		HttpManger.getInstance().post(Constants.UNBIND_PHONE_BY_ACCOUNT,
				new HttpCallBackInterface() {

					@Override
					public void onSuccess(String responseString) {
						try {
							responseString = Encrypt.decode(responseString);
							JSONObject jsonObject = new JSONObject(
									responseString);
							String error = jsonObject.getString("error");
							if (OtherUtils.isEmpty(error)
									|| !error.equals("0")) {
								// A refusal without a msg key throws JSONException into the catch,
								// which shows an empty error message instead.
								String msg = jsonObject.getString("msg");
								if (!OtherUtils.isEmpty(msg)) {
									ErrorUtils.Error(UnbindActivity2.this, msg);
								}
								return;
							}
							// 操作用户信息
							LoginManager.getInstance().getUserInfo().unbind();
							Toast.makeText(UnbindActivity2.this, "解绑成功",
									Toast.LENGTH_SHORT).show();
							// After the same unbind steps as the plain route, the entered username
							// replaces the cached one.
							LoginManager.getInstance().getUserInfo()
									.setPhonenumber("");
							LoginManager.getInstance().getUserInfo()
									.setIsbind("0");
							LoginManager.getInstance().getUserInfo()
									.setUsername(username);
							// The IDUtils order matters: the username is stored with the existing
							// password first. The record keyed by the phone number captured when
							// the request was sent is deleted afterwards.
							IDUtils.setUserID(
									username,
									LoginManager.getInstance().getUserInfo()
											.getPassword());
							IDUtils.deleteID(phonenumber);
							finish();
						} catch (JSONException e) {
							// A body that is not JSON, or that lacks error, lands here and is
							// reported with an empty message.
							ErrorUtils.Error(UnbindActivity2.this, "");
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(String errorInfo) {
						// Transport failures always use the fixed "404" key.
						ErrorUtils.Error(UnbindActivity2.this, "404");
					}
				}, httpEntity);
	}
}
