/*
 * Changes the logged-in user's password. The screen shows the current username, validates the old
 * password and the two new password fields, and posts MD5 hashes plus the typed new password to
 * Constants.CHANGE_PWD. A loading overlay stays visible while the request runs and is hidden on
 * both outcomes. On an error value of "0", the new MD5 is written into LoginManager's user info
 * and the cached ID entry before the screen closes; otherwise the server message is shown through
 * ErrorUtils.
 */
package com.dalreno.sdk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalreno.sdk.Constants;
import com.dalreno.sdk.ErrorUtils;
import com.dalreno.sdk.http.HttpCallBackInterface;
import com.dalreno.sdk.http.HttpManger;
import com.dalreno.sdk.login.LoginManager;
import com.dalreno.sdk.utils.Encrypt;
import com.dalreno.sdk.utils.IDUtils;
import com.dalreno.sdk.utils.Md5Util;
import com.dalreno.sdk.utils.OtherUtils;
import com.dalreno.sdk.utils.ViewUtils;

import org.apache.http.HttpEntity;
import org.json.JSONObject;

/**
 * One click handler serves both the back button and the change button, telling them apart with
 * OtherUtils.isclicked.
 */
public class ChangePWActivity extends Activity implements View.OnClickListener{
	private TextView vqs_changepw_activity_back_tv,vqs_changepw_activity_userid_tv,vqs_changepw_activity_change_tv;
	private EditText vqs_changepw_activity_oldpw_et,vqs_changepw_activity_pw1_et,vqs_changepw_activity_pw2_et;
	private RelativeLayout vqs_changepw_activity_loading_rl;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ViewUtils.getIdByName(this, "layout", "vqs_change_pw_activity"));
		initView();
	}
	
	/**
	 * 初始化控件
	 */
	private void initView(){
		vqs_changepw_activity_back_tv = (TextView) ViewUtils.find(this, "id", "vqs_changepw_activity_back_tv");
		vqs_changepw_activity_userid_tv = (TextView) ViewUtils.find(this, "id", "vqs_changepw_activity_userid_tv");
		vqs_changepw_activity_oldpw_et = (EditText) ViewUtils.find(this, "id", "vqs_changepw_activity_oldpw_et");
		vqs_changepw_activity_pw1_et = (EditText) ViewUtils.find(this, "id", "vqs_changepw_activity_pw1_et");
		vqs_changepw_activity_pw2_et = (EditText) ViewUtils.find(this, "id", "vqs_changepw_activity_pw2_et");
		vqs_changepw_activity_change_tv = (TextView) ViewUtils.find(this, "id", "vqs_changepw_activity_change_tv");
		vqs_changepw_activity_loading_rl = (RelativeLayout)ViewUtils.find(this, "id", "vqs_changepw_activity_loading_rl");
		vqs_changepw_activity_back_tv.setOnClickListener(this);
		vqs_changepw_activity_change_tv.setOnClickListener(this);
		setUserid();
	}
	
	/**
	 * 设置id
	 */
	private void setUserid(){
		String userid = LoginManager.getInstance().getUserInfo().getUsername();
		// With no username set, the label keeps its layout text.
		if(!OtherUtils.isEmpty(userid)){
			vqs_changepw_activity_userid_tv.setText("当前账户:"+userid);
		}
	}

	/**
	 * 点击事件
	 */
	public void onClick(View v) {
		if(OtherUtils.isclicked(v, vqs_changepw_activity_back_tv)){
			finish();
		}else if(OtherUtils.isclicked(v, vqs_changepw_activity_change_tv)){
			String oldpw = vqs_changepw_activity_oldpw_et.getText().toString();
			String newpw1 = vqs_changepw_activity_pw1_et.getText().toString();
			String newpw2 = vqs_changepw_activity_pw2_et.getText().toString();
			// Any empty field stops with a single toast. The mismatch check runs before the length
			// check, so "abc"/"abd" reports the mismatch and "abc"/"abc" reports the six-character
			// rule.
			if(OtherUtils.isEmpty(oldpw)||OtherUtils.isEmpty(newpw1)||OtherUtils.isEmpty(newpw2)){
				Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
			}else{
				if(!newpw1.equals(newpw2)){
					Toast.makeText(this, "两次密码不一致", Toast.LENGTH_SHORT).show();
				}else if(newpw2.length()<6){
					Toast.makeText(this, "密码不能少于6位", Toast.LENGTH_SHORT).show();
				}else{
					// Both new fields are equal at this point, so newpw2 serves as the new
					// password.
					changePW(Md5Util.md5(oldpw),Md5Util.md5(newpw2),newpw2);
				}
			}
		}
	}
	
	/**
	 * 修改密码
	 * @param oldpw_md5 原密码md5
	 * @param newpw_md5 新密码md5
	 * @param newpw 新密码
	 */
	private void changePW(String oldpw_md5,final String newpw_md5,final String newpw){
		// The overlay stays up until one of the callbacks hides it.
		vqs_changepw_activity_loading_rl.setVisibility(View.VISIBLE);
		HttpEntity entity = Encrypt.encryptWithABC(LoginManager.getInstance().getUserInfo().getMemberid(),oldpw_md5,newpw_md5,newpw);
		HttpManger.getInstance().post(Constants.CHANGE_PWD, new HttpCallBackInterface() {
			
			public void onSuccess(String result) {
				try {
					// Hidden first so that it is cleared even when decoding or parsing throws.
					vqs_changepw_activity_loading_rl.setVisibility(View.INVISIBLE);
					JSONObject json = new JSONObject(Encrypt.decode(result));
					String error = json.getString("error");
					// On "0", the local password and the cached ID entry for the current username
					// both change to the new MD5 before finish.
					if(!OtherUtils.isEmpty(error)&&error.equals("0")){
						Toast.makeText(ChangePWActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
						//更新本地登录密码
						LoginManager.getInstance().getUserInfo().setPassword(newpw_md5);
						//更新本地缓存的密码
						IDUtils.setUserID(LoginManager.getInstance().getUserInfo().getUsername(), newpw_md5);
						finish();
					}else{
						String msg = json.getString("msg");
						ErrorUtils.Error(ChangePWActivity.this, msg);
					}
				} catch (Exception e) {
					ErrorUtils.Error(ChangePWActivity.this, "");
					e.printStackTrace();
				}
			}
			
			// Network failures hide the overlay and report the fixed "404" code.
			public void onFailure(String errorID) {
				vqs_changepw_activity_loading_rl.setVisibility(View.INVISIBLE);
				ErrorUtils.Error(ChangePWActivity.this, "404");
			}
		}, entity);
	}
	
}
