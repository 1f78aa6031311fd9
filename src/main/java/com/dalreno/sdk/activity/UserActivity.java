/*
 * Shows the logged-in user's account page: username, coin balance, masked bound phone number and
 * real-name status, plus entries that open other screens. Every onResume sends two encrypted POSTs
 * keyed by the member id. The coin reply updates the shared user info held by LoginManager and
 * then calls setText, which redraws the labels and caches the isbind and isphoneuser flags.
 * onClick relies on those cached flags, so they reflect the last coin reply rather than the moment
 * of the click. The real-name reply only changes its own label.
 */
package com.dalreno.sdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalreno.sdk.Constants;
import com.dalreno.sdk.http.HttpCallBackInterface;
import com.dalreno.sdk.http.HttpManger;
import com.dalreno.sdk.login.LoginManager;
import com.dalreno.sdk.pay.PayVqsActivity;
import com.dalreno.sdk.utils.Encrypt;
import com.dalreno.sdk.utils.Md5Util;
import com.dalreno.sdk.utils.OtherUtils;
import com.dalreno.sdk.utils.ViewUtils;

import org.apache.http.HttpEntity;
import org.json.JSONObject;

/**
 * Acts as the click listener for every entry registered in initView; onClick tells them apart by
 * comparing the clicked view with each field.
 */
public class UserActivity extends Activity implements View.OnClickListener {

	private TextView vqs_useractivity_mymsg_tv, vqs_useractivity_changepw_tv,
			vqs_useractivity_consume_tv, vqs_useractivity_mygift_tv,
			vqs_useractivity_openmsg_tv, vqs_useractivity_userservice_tv,
			vqs_useractivity_bind_tv, vqs_useractivity_phonenumber,
			vqs_user_activity_back_tv, vqs_user_userid_tv,
			vqs_useractivity_authentication_tv;

	private LinearLayout vqs_useractivity_bind_ll;
	private RelativeLayout vqs_useractivity_authentication_rl;
	private ImageView vqs_user_topay;

	/**
	 * Copied from user info in setText and null until the first coin callback runs; "1" is the
	 * only value treated as true.
	 */
	private String isbind, isphoneuser;

	private TextView vqs_user_coin_tv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ViewUtils.getIdByName(this, "layout",
				"vqs_user_activity"));
		// 初始化
		initView();
	}

	/**
	 * Reads every value from LoginManager's current user info, so it must run after getCoin has
	 * stored the new balance. Every branch of the coin callback calls it, so the page is drawn
	 * even when the request fails.
	 */
	private void setText() {
		isbind = LoginManager.getInstance().getUserInfo().getIsbind();// 是否绑定
		isphoneuser = LoginManager.getInstance().getUserInfo().getIsphoneuser();// 是否是手机账号
		String username = LoginManager.getInstance().getUserInfo()
				.getUsername();// 用户名

		String usercoin = LoginManager.getInstance().getUserInfo()
				.getUsercoin();// 用户贝壳

		vqs_user_userid_tv.setText("账号 : " + username);
		vqs_user_coin_tv.setText(usercoin);

		// 获取手机号
		String phonenumber = LoginManager.getInstance().getUserInfo()
				.getPhonenumber();

		// 是否绑定
		if (!OtherUtils.isEmpty(isbind) && !OtherUtils.isEmpty(phonenumber)
				&& isbind.equals("1")) {
			// Keeps the first three and last four characters of an 11-character number, so
			// 12345678901 becomes 123****8901. A shorter string throws
			// StringIndexOutOfBoundsException, which is caught and leaves the previous text in
			// place.
			try {
				vqs_useractivity_phonenumber.setText(phonenumber.substring(0,
						3)
						+ "****" + phonenumber.substring(7, 11));
			} catch (Exception e) {
				e.printStackTrace();
			}
			vqs_useractivity_bind_tv.setText("解绑");
		} else {
			// Any isbind other than "1", or a missing phone number, shows the unbound label and
			// clears the number.
			vqs_useractivity_bind_tv.setText("未绑定");
			vqs_useractivity_phonenumber.setText("");
		}
	}

	// 回来之后 获取 用户贝壳值和认证信息
	@Override
	protected void onResume() {
		// Both requests run on every return to this screen, so a bind, unbind or top-up done in
		// another activity shows here once the replies arrive.
		getCoin();
		authentication();
		super.onResume();
	}

	// 通过名字找到控件
	private void initView() {
		vqs_useractivity_mymsg_tv = (TextView) ViewUtils.find(this, "id",
				"vqs_useractivity_mymsg_tv"); // 我的消息
		vqs_useractivity_changepw_tv = (TextView) ViewUtils.find(this, "id",
				"vqs_useractivity_changepw_tv"); // 修改密码
		vqs_useractivity_consume_tv = (TextView) ViewUtils.find(this, "id",
				"vqs_useractivity_consume_tv"); // 消费记录
		vqs_useractivity_mygift_tv = (TextView) ViewUtils.find(this, "id",
				"vqs_useractivity_mygift_tv"); // 我的礼包
		vqs_useractivity_openmsg_tv = (TextView) ViewUtils.find(this, "id",
				"vqs_useractivity_openmsg_tv"); // 开服消息
		vqs_useractivity_userservice_tv = (TextView) ViewUtils.find(this, "id",
				"vqs_useractivity_userservice_tv"); // 用户客服
		vqs_useractivity_bind_tv = (TextView) ViewUtils.find(this, "id",
				"vqs_useractivity_bind_tv"); // 手机绑定
		vqs_useractivity_phonenumber = (TextView) ViewUtils.find(this, "id",
				"vqs_useractivity_phonenumber"); // 手机号码
		vqs_user_activity_back_tv = (TextView) ViewUtils.find(this, "id",
				"vqs_user_activity_back_tv"); // 返回按钮
		vqs_user_userid_tv = (TextView) ViewUtils.find(this, "id",
				"vqs_user_userid_tv"); // 显示用户名
		vqs_user_coin_tv = (TextView) ViewUtils.find(this, "id",
				"vqs_user_coin_tv"); // 显示用户贝壳值
		vqs_user_topay = (ImageView) ViewUtils
				.find(this, "id", "vqs_user_topay"); // 充值
		vqs_useractivity_bind_ll = (LinearLayout) ViewUtils.find(this, "id",
				"vqs_useractivity_bind_ll"); // 绑定手机
		vqs_useractivity_authentication_rl = (RelativeLayout) ViewUtils.find(
				this, "id", "vqs_useractivity_authentication_rl"); // 实名认证
		vqs_useractivity_authentication_tv = (TextView) ViewUtils.find(this,
				"id", "vqs_useractivity_authentication_tv");

		// 监听
		vqs_useractivity_authentication_rl.setOnClickListener(this);
		vqs_useractivity_mymsg_tv.setOnClickListener(this);
		vqs_useractivity_changepw_tv.setOnClickListener(this);
		vqs_useractivity_consume_tv.setOnClickListener(this);
		vqs_useractivity_mygift_tv.setOnClickListener(this);
		vqs_useractivity_openmsg_tv.setOnClickListener(this);
		vqs_useractivity_userservice_tv.setOnClickListener(this);
		vqs_useractivity_bind_ll.setOnClickListener(this);
		vqs_user_activity_back_tv.setOnClickListener(this);
		vqs_user_topay.setOnClickListener(this);

	}

	// 控件的点击事件
	@Override
	public void onClick(View v) {
		if (OtherUtils.isclicked(v, vqs_useractivity_mymsg_tv)) { // 我的消息
			startActivity(MyMsgActivity.class);
		} else if (OtherUtils.isclicked(v, vqs_useractivity_changepw_tv)) { // 修改密码
			// Changing the password needs a bound phone. A null isbind, as before any coin reply,
			// counts as unbound and sends the user into the bind flow instead.
			if (OtherUtils.isEmpty(isbind) || !isbind.equals("1")) {
				Toast.makeText(UserActivity.this, "请先绑定手机才能修改密码", Toast.LENGTH_SHORT).show();
				bindOrUnbind();
			} else {
				startActivity(ChangePWActivity.class);
			}
		} else if (OtherUtils.isclicked(v, vqs_useractivity_consume_tv)) { // 消费记录
			startActivity(ConsumeActivity.class);
		} else if (OtherUtils.isclicked(v, vqs_useractivity_mygift_tv)) { // 我的礼包
			startActivity(MygiftActivity.class);
		} else if (OtherUtils.isclicked(v, vqs_useractivity_openmsg_tv)) { // 开服消息
			startActivity(OpenMsgActivity.class);
		} else if (OtherUtils.isclicked(v, vqs_useractivity_userservice_tv)) { // 用户客服
			startActivity(UserServiceActivity.class);
		} else if (OtherUtils.isclicked(v, vqs_useractivity_bind_ll)) { // 解绑或者绑定
			bindOrUnbind();
		} else if (OtherUtils.isclicked(v, vqs_user_activity_back_tv)) {
			finish();
		} else if (OtherUtils.isclicked(v, vqs_user_topay)) {
			Intent intent = new Intent(UserActivity.this, PayVqsActivity.class);
			startActivity(intent);
		} else if (OtherUtils.isclicked(v, vqs_useractivity_authentication_rl)) {
			String userid = LoginManager.getInstance().getUserInfo()
					.getMemberid();
			// The query carries the member id and a token made by MD5-hashing the id with a fixed
			// suffix appended.
			String t = Md5Util.md5(userid + "456");
			String url = Constants.CHECK_REAL_WEB + "m="
					+ userid + "&t=" + t;
			OtherUtils.startWeb2(UserActivity.this, url, "实名认证");
		}
	}

	// 启动Activity
	private void startActivity(Class<?> cls) {
		// Overloads startActivity with a class argument; the call below resolves to the framework
		// method because its argument is an Intent.
		Intent intent = new Intent(UserActivity.this, cls);
		startActivity(intent);
	}

	// 绑定或者解绑
	private void bindOrUnbind() {
		// Does nothing while the bind label has no text.
		if (OtherUtils.isEmpty(vqs_useractivity_bind_tv.getText().toString())) {
			return;
		}
		// Bound phone-account users go to UnbindActivity2 and other bound users go to
		// UnbindActivity. Anyone not bound, including a null flag, goes to BindActivity.
		if (!OtherUtils.isEmpty(isbind) && isbind.equals("1")) { // 已绑定
			if (!OtherUtils.isEmpty(isphoneuser) && isphoneuser.equals("1")) { // 手机账号
				startActivity(UnbindActivity2.class);
			} else
				startActivity(UnbindActivity.class);
		} else { // 未绑定
			startActivity(BindActivity.class);
		}
	}

	// 获取用户贝壳值
	private void getCoin() {
		// The member id is the only payload. Encrypt.encryptWithABC wraps it into the request
		// entity, and the reply passes through Encrypt.decode before JSON parsing.
		String userid = LoginManager.getInstance().getUserInfo().getMemberid();
		// 加密
		HttpEntity entity = Encrypt.encryptWithABC(userid);
		// 开始请求
		HttpManger.getInstance().post(Constants.GET_COIN,
				new HttpCallBackInterface() {

					@Override
					public void onSuccess(String result) {

						try {
							JSONObject json = new JSONObject(Encrypt
									.decode(result));
							String error = json.getString("error");
							// Only error "0" updates the stored balance, and an empty usercoin
							// keeps the old one. setText runs either way, so the labels refresh
							// from whatever is stored.
							if (error.equals("0")) {
								JSONObject data = json.getJSONObject("data");
								String usercoin = data.getString("usercoin");
								if (!OtherUtils.isEmpty(usercoin)) {
									LoginManager.getInstance().getUserInfo()
											.setUsercoin(usercoin);
								}
							}
							setText();
						} catch (Exception e) {
							// A decode or JSON failure still redraws from the cached user info.
							setText();
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(String errorID) {
						setText();
					}
				}, entity);
	}

	// 认证信息
	private void authentication() {
		// Sends the same encrypted member-id request as getCoin, but to CHECK_REAL. A non-zero
		// error, parse errors and network failures are all ignored, leaving the label as it was.
		String userid = LoginManager.getInstance().getUserInfo().getMemberid();
		// 加密
		HttpEntity entity = Encrypt.encryptWithABC(userid);
		// 开始请求
		HttpManger.getInstance().post(Constants.CHECK_REAL,
				new HttpCallBackInterface() {

					@Override
					public void onSuccess(String result) {
						try {
							JSONObject json = new JSONObject(Encrypt
									.decode(result));
							String error = json.getString("error");
							if (error.equals("0")) {
								JSONObject data = json.getJSONObject("data");
								String is_real = data.getString("is_real");
								// Only "1" means verified; any other is_real value shows the
								// unverified text.
								if (is_real.equals("1")) {
									vqs_useractivity_authentication_tv.setText("已认证");
								} else {
									vqs_useractivity_authentication_tv.setText("未认证");
								}
							}
						} catch (Exception e) {

						}
					}

					@Override
					public void onFailure(String errorID) {

					}
				}, entity);
	}

}
