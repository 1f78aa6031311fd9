/*
 * Lets a logged-in user bind a phone number to the current account, set a new password at the same
 * time and, for auto-registered accounts, choose a new username. onCreate looks up the views,
 * hands the phone field and countdown views to SendSMSUtils for sending verification codes, and
 * lets checkUser decide whether the username row shows. The bind button validates the inputs and
 * calls bind, which posts an encrypted entity to Constants.BIND_PHONE. On an error value of "0",
 * bind updates the shared LoginManager user info and the locally cached ID entry. The
 * username_userable flag is shared by checkUser, the username watcher and the bind button, and it
 * gates submission.
 */
package com.dalreno.sdk.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import org.json.JSONObject;

public class BindActivity extends Activity{
	private LinearLayout vqs_bind_activity_username_ll;
	private TextView vqs_bind_activity_userid_tv,vqs_bind_activity_bind_tv,vqs_bind_activity_back_tv,vqs_bind_activity_code_time_tv;
	private EditText vqs_bind_activity_phonenumber_et,vqs_bind_activity_code_et,vqs_bind_activity_password_et,vqs_bind_activity_username_et;
	private ImageView vqs_bind_activity_getcode_unclicked_iv,vqs_bind_activity_getcode_clicked_iv;
	private TextView vqs_bind_activity_username_userable_tv;
	/**
	 * Read by the bind button. checkUser sets it false for auto-registered accounts, and the
	 * username watcher changes it after each server check.
	 */
	private boolean username_userable = true;//默认账号可用

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ViewUtils.getIdByName(this, "layout", "vqs_bind_activity"));
		initView();
		sendSMS();
		// Runs after initView because it uses the username row that initView looks up.
		checkUser();
	}
	
	/**
	 * 检查此账号是否为自动注册账号
	 */
	private void checkUser() {
		// Auto-registered accounts must choose a username, so the flag starts false and only a
		// successful checkAccount for the typed name re-enables binding. For other accounts the
		// row is hidden and the flag never blocks binding.
		if(IDUtils.isAutoUser()){
			vqs_bind_activity_username_ll.setVisibility(View.VISIBLE);
			username_userable = false;
		}else{
			vqs_bind_activity_username_ll.setVisibility(View.GONE);
			username_userable = true;
		}
	}

	private void initView() {
		vqs_bind_activity_userid_tv = (TextView) ViewUtils.find(this, "id", "vqs_bind_activity_userid_tv");
		vqs_bind_activity_phonenumber_et = (EditText) ViewUtils.find(this, "id", "vqs_bind_activity_phonenumber_et");
		vqs_bind_activity_code_et = (EditText) ViewUtils.find(this, "id", "vqs_bind_activity_code_et");
		vqs_bind_activity_password_et = (EditText) ViewUtils.find(this, "id", "vqs_bind_activity_password_et");
		vqs_bind_activity_getcode_unclicked_iv = (ImageView) ViewUtils.find(this, "id", "vqs_bind_activity_getcode_unclicked_iv");
		vqs_bind_activity_getcode_clicked_iv = (ImageView) ViewUtils.find(this, "id", "vqs_bind_activity_getcode_clicked_iv");
		vqs_bind_activity_code_time_tv = (TextView) ViewUtils.find(this, "id", "vqs_bind_activity_code_time_tv");
		vqs_bind_activity_bind_tv = (TextView) ViewUtils.find(this, "id", "vqs_bind_activity_bind_tv");
		vqs_bind_activity_back_tv = (TextView) ViewUtils.find(this, "id", "vqs_bind_activity_back_tv");
		vqs_bind_activity_username_ll = (LinearLayout) ViewUtils.find(this, "id", "vqs_bind_activity_username_ll");
		vqs_bind_activity_username_et = (EditText) ViewUtils.find(this, "id", "vqs_bind_activity_username_et");
		vqs_bind_activity_username_userable_tv = (TextView) ViewUtils.find(this, "id", "vqs_bind_activity_username_userable_tv");
		
		// Reads the current user from LoginManager, so a logged-in user must already be set when
		// this screen opens.
		vqs_bind_activity_userid_tv.setText("账号:"+LoginManager.getInstance().getUserInfo().getUsername());
		
		vqs_bind_activity_back_tv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		//绑定
		vqs_bind_activity_bind_tv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String phonenumber = vqs_bind_activity_phonenumber_et.getText().toString();
				String code = vqs_bind_activity_code_et.getText().toString();
				String new_pw = vqs_bind_activity_password_et.getText().toString();
				String newUsername = vqs_bind_activity_username_et.getText().toString();
				// Checks run in order, and the first failure shows its toast and stops. For
				// example, with phone and code filled, a five-character password stops at the
				// length check.
				if(OtherUtils.isEmpty(phonenumber)){
					Toast.makeText(BindActivity.this, "手机号不能为空", Toast.LENGTH_SHORT).show();
				}else if(OtherUtils.isEmpty(code)){
					Toast.makeText(BindActivity.this, "验证码不能为空", Toast.LENGTH_SHORT).show();
				}else if(OtherUtils.isEmpty(new_pw)){
					Toast.makeText(BindActivity.this, "密码不能为空", Toast.LENGTH_SHORT).show();
				}else if(new_pw.length() < 6){
					Toast.makeText(BindActivity.this, "密码不能少于6位", Toast.LENGTH_SHORT).show();
				}else if(!username_userable){
					Toast.makeText(BindActivity.this, "账号不可用,请更换账号", Toast.LENGTH_SHORT).show();
				}else{
					// The MD5 form becomes the locally stored password on success; the typed form
					// is also sent in the request.
					bind(phonenumber, code, Md5Util.md5(new_pw), new_pw,newUsername);
				}
			}
		});
		
		vqs_bind_activity_username_et.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Every change that leaves non-blank text starts a server check, so several
				// requests can be in flight at once.
				if(!OtherUtils.isEmpty(s.toString().trim())){
					final String username = s.toString().trim();
					LoginFunc.checkAccount(username, new HttpCallBackInterface() {
						public void onSuccess(String result) {
							// Replies for an older input are dropped by comparing the captured
							// name with the current field text. A late reply for "ab" therefore
							// cannot mark "abc" as usable.
							if(!username.equals(vqs_bind_activity_username_et.getText().toString().trim())){
								return; // 之前输入的用户名的结果
							}
							vqs_bind_activity_username_userable_tv.setTextColor(Color.GREEN);
							vqs_bind_activity_username_userable_tv.setText("可用");
							username_userable = true;
						}
						public void onFailure(String errorID) {
							if(!username.equals(vqs_bind_activity_username_et.getText().toString().trim())){
								return; // 之前输入的用户名的结果
							}
							vqs_bind_activity_username_userable_tv.setTextColor(Color.RED);
							vqs_bind_activity_username_userable_tv.setText("不可用");
							username_userable = false;
						}
					});
				}else{
					// Blank or whitespace-only input marks the name unusable at once, without a
					// request.
					vqs_bind_activity_username_userable_tv.setTextColor(Color.RED);
					vqs_bind_activity_username_userable_tv.setText("不可用");
					username_userable = false;
				}
			}
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
			public void afterTextChanged(Editable s) {}
		});
		
	}

	/**
	 * 发送--获取验证码
	 */
	private void sendSMS(){
		// SendSMSUtils receives the phone field, the countdown text, both code-button images and
		// the type string "2"; the code-request flow is handled there.
		SendSMSUtils.init(this, vqs_bind_activity_phonenumber_et, vqs_bind_activity_code_time_tv, vqs_bind_activity_getcode_unclicked_iv, vqs_bind_activity_getcode_clicked_iv, "2");
	}

	/**
	 * 绑定
	 */
	private void bind(final String phonenumber,String code,final String new_pw_md5,final String new_pw,final String newUsername){
		// The value cached under LoginFunc.MSGID_SP is sent together with the phone number and
		// code.
		String msgid = SharedPreferencesUtils.getStringDate(LoginFunc.MSGID_SP);
		HttpEntity entity = null;
		// The username is added as an extra encrypted field only when one was typed. Otherwise the
		// entity ends with the typed password.
		if(OtherUtils.isEmpty(newUsername))
			
			entity = Encrypt.encryptWithABC(LoginManager.getInstance().getUserInfo().getMemberid(),
				phonenumber,code,LoginManager.getInstance().getUserInfo().getPassword(),msgid,new_pw_md5,new_pw);
		else
			entity = Encrypt.encryptWithABC(LoginManager.getInstance().getUserInfo().getMemberid(),
				phonenumber,code,LoginManager.getInstance().getUserInfo().getPassword(),msgid,new_pw_md5,new_pw,newUsername);
		
		HttpManger.getInstance().post(Constants.BIND_PHONE, 
				new HttpCallBackInterface() {
					public void onSuccess(String result) {
						try {
							String username = newUsername.trim();
							// The response is decoded with Encrypt.decode before JSON parsing. Any
							// parse error or missing key goes to the catch and shows a generic
							// error.
							JSONObject json = new JSONObject(Encrypt.decode(result));
							String error = json.getString("error");
							// Only an error value of "0" counts as success; any other value shows
							// the server's msg through ErrorUtils.
							if(!OtherUtils.isEmpty(error)&&error.equals("0")){
								Toast.makeText(BindActivity.this, "绑定成功", Toast.LENGTH_SHORT).show();
								finish();
								//更新数据 phonenumber isbind password
								LoginManager.getInstance().getUserInfo().setPhonenumber(phonenumber);
								LoginManager.getInstance().getUserInfo().setIsbind("1");
								LoginManager.getInstance().getUserInfo().setPassword(new_pw_md5);
								
								// When a new username was bound, the cached ID entry for the old
								// name is deleted before the name changes, so the following
								// setUserID writes under the new name.
								if(!OtherUtils.isEmpty(username)){
									IDUtils.deleteID(LoginManager.getInstance().getUserInfo().getUsername());
									LoginManager.getInstance().getUserInfo().setUsername(username);
								}
								//更新本地缓存的密码
								IDUtils.setUserID(LoginManager.getInstance().getUserInfo().getUsername(), new_pw_md5);
							}else{
								String msg = json.getString("msg");
								ErrorUtils.Error(BindActivity.this, msg);
							}
						} catch (Exception e) {
							e.printStackTrace();
							ErrorUtils.Error(BindActivity.this, "");
						}
					}
					public void onFailure(String errorID) {
						// Transport failures always report the "404" code, whatever errorID holds.
						ErrorUtils.Error(BindActivity.this, "404");
					}
				}, entity);
	}
	
}
