/*
 * Shows a dialog that waits three seconds and then logs in with the stored user info, animating a
 * dotted "logging in" label in the meantime. One Handler drives everything: message 1 advances the
 * animation, message 0 starts the request, and message 2 parses the server reply one second after
 * a successful response. A good reply fills the user info, notifies the LoginListener and starts
 * the float window. Reply code 2 swaps in a migrated account and retries, and any other reply or
 * failure closes this dialog and shows the login view. The static ischanged flag is set when the
 * user taps the change image, and it makes request callbacks still in flight return without
 * acting.
 */
package com.dalreno.sdk.login.view;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalreno.sdk.ErrorUtils;
import com.dalreno.sdk.VqsManager;
import com.dalreno.sdk.http.HttpCallBackInterface;
import com.dalreno.sdk.http.LoginListener;
import com.dalreno.sdk.login.LoginFunc;
import com.dalreno.sdk.login.LoginManager;
import com.dalreno.sdk.utils.DialogUtils;
import com.dalreno.sdk.utils.Encrypt;
import com.dalreno.sdk.utils.IDUtils;
import com.dalreno.sdk.utils.OtherUtils;
import com.dalreno.sdk.utils.ViewUtils;

import org.json.JSONObject;

public class AutoLoginView {

	private LoginListener loginListener;
	private Dialog autologindialog;
	private Activity activity;
	private View autologin_view;
	/**
	 * 登陆成功文字
	 */
	private TextView autologin_success_tv;
	/** 用户名 */
	private TextView autologin_userid_tv;
	private ImageView autologin_change_img;
	private ImageView autologin_success_img;
	private TextView autologin_loading_tv;
	/**
	 * Frame texts for the loading label: three cycles of zero to three dots. One full pass is 12
	 * frames, or 4.8 seconds at 400 ms each.
	 */
	private String[] point = new String[] { "", ".", "..", "...", "", ".", "..", "...", "", ".", "..", "..." };
	/**
	 * Index of the next frame in point; it goes back to 0 once it reaches point.length.
	 */
	private int position = 0;
	/**
	 * 表示用户是否要切换账号 , 如果为true,则不显示登录成功的一系列东西
	 */
	public static boolean ischanged = false;

	public AutoLoginView(Activity activity, LoginListener loginListener) {
		this.loginListener = loginListener;
		this.activity = activity;
		initAutologinView();
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				autoLogin();
			} else if (msg.what == 1) {
				// Each tick shows point[position] and posts itself again in 400 ms; for example,
				// position 3 shows "账号登录中...". At position 12 the reposting stops and the index
				// rewinds for the next show().
				if (position < point.length) {
					autologin_loading_tv.setText("账号登录中" + point[position]);
					position++;
					handler.sendEmptyMessageDelayed(1, 400);
				} else {
					position = 0;
				}
			} else if (msg.what == 2) {
				try {
					String result = (String) msg.obj;
					// Any decode or JSON failure lands in the catch below and reports "error".
					// This includes a missing key read with getString or getJSONObject.
					result = Encrypt.decode(result);
					JSONObject json = new JSONObject(result);
					String error = json.getString("error");
					if (!OtherUtils.isEmpty(error) && error.equals("0")) {
						// Puts the views back into the loading layout, undoing the success layout
						// that onSuccess switched to.
						autologin_change_img.setVisibility(View.VISIBLE);
						autologin_success_img.setVisibility(View.INVISIBLE);
						autologin_success_tv.setVisibility(View.INVISIBLE);
						autologin_userid_tv.setVisibility(View.VISIBLE);
						autologin_loading_tv.setVisibility(View.VISIBLE);
						// 初始化userID文件
						IDUtils.setUserID(LoginManager.getInstance().getUserInfo().getUsername(),
								LoginManager.getInstance().getUserInfo().getPassword());
						// 保存信息到内存
						JSONObject data = json.getJSONObject("data");
						String memberid = data.getString("memberid");
						String playerid = data.getString("playerid");
						String username = data.getString("username");
						String isbinding = data.getString("isbinding");
						String mobileregister = data.getString("mobileregister");
						String sign = data.getString("sign");
						String logintime = data.getString("logintime");
						String phonenumber = data.getString("phonenumber");
						String usercoin = data.getString("usercoin");
						// Stored in the static VqsManager.PAY_STYLE field, not in the user info.
						VqsManager.PAY_STYLE = data.getString("pay_type");
						JSONObject gamenotice = data.getJSONObject("gamenotice");
						String url = gamenotice.getString("url");
						String rate = gamenotice.getString("rate");
						// 把获取的值存到内存
						LoginFunc.setUserInfo(username, "", memberid, playerid, isbinding, mobileregister, url,
								phonenumber, usercoin);
						// 显示公告
						LoginFunc.showNotice(rate);
						// 登陆成功
						loginListener.LoginSuccess("success", playerid, username, logintime, sign);
						// 打开悬浮窗
						LoginFunc.StartFloatWindow();
					} else if (!OtherUtils.isEmpty(error) && error.equals("2")) {
						// 账号迁移
						JSONObject data = json.getJSONObject("data");
						String account = data.getString("account");
						// Replaces only the username on the shared user info and repeats the
						// request, so the retry runs through the same onSuccess and message 2
						// path.
						LoginManager.getInstance().getUserInfo().setUsername(account);
						Log.e(LoginFunc.TAG, "账号迁移account:" + account);
						autoLogin();
					} else {
						cancel();
						LoginManager.getInstance().getLoginView().show();
						String smsg = json.getString("msg");
						loginListener.LoginFailure(smsg);
						ErrorUtils.Error(activity, smsg);
					}
				} catch (Exception e) {
					e.printStackTrace();
					LoginManager.getInstance().getLoginView().show();
					cancel();
					loginListener.LoginFailure("error");
					ErrorUtils.Error(activity, "");
				}
			}
			super.handleMessage(msg);
		}
	};

	public void show() {
		ischanged = false;
		autologindialog.show();
		// Dropping queued messages first stops a repeated show() from running two animations or
		// two login requests.
		handler.removeMessages(0);
		handler.removeMessages(1);
		handler.sendEmptyMessage(1);
		// 3000毫秒后自动登录功能
		handler.sendEmptyMessageDelayed(0, 3000);
	}

	/**
	 * 自动登录操作
	 */
	private void autoLogin() {
		LoginFunc.AutoLogin(activity, LoginManager.getInstance().getUserInfo(), new HttpCallBackInterface() {

			@Override
			public void onSuccess(String result) {
				// The user chose to change account, so this late result is ignored.
				if (ischanged) {
					return;
				}
				autologin_change_img.setVisibility(View.INVISIBLE);
				autologin_success_img.setVisibility(View.VISIBLE);
				autologin_success_tv.setVisibility(View.VISIBLE);
				autologin_userid_tv.setVisibility(View.INVISIBLE);
				autologin_loading_tv.setVisibility(View.INVISIBLE);
				// Sent with a one-second delay so the success layout stays visible before the
				// reply is processed.
				Message msg = Message.obtain();
				msg.obj = result;
				msg.what = 2;
				handler.sendMessageDelayed(msg, 1000);
			}

			@Override
			public void onFailure(String errorID) {
				if (ischanged) {
					return;
				}
				cancel();
				LoginManager.getInstance().getLoginView().show();
				Toast.makeText(activity, "登录失败", Toast.LENGTH_SHORT).show();
				loginListener.LoginFailure("error");
			}
		});

	}

	public void cancel() {
		autologindialog.cancel();
	}

	public void setUserID(String userid) {
		autologin_userid_tv.setText(userid);
	}

	/**
	 * 初始化自动登录界面
	 */
	private void initAutologinView() {
		autologin_view = View.inflate(activity,
				ViewUtils.getIdByName(activity, "layout", "vqs_autologin_layout"), null);
		autologin_success_tv = (TextView) ViewUtils.find(autologin_view, "id", "vqs_autologin_succsee_tv");
		autologin_userid_tv = (TextView) ViewUtils.find(autologin_view, "id", "vqs_autologin_userid_tv");
		autologin_loading_tv = (TextView) ViewUtils.find(autologin_view, "id", "vqs_autologin_loading_tv");
		autologin_change_img = (ImageView) ViewUtils.find(autologin_view, "id", "vqs_autologin_cancel_img");
		autologin_success_img = (ImageView) ViewUtils.find(autologin_view, "id", "vqs_autologin_success_img");
		autologin_change_img.setOnClickListener(new View.OnClickListener() {
			// 显示需要登录界面
			@Override
			public void onClick(View v) {
				autologindialog.cancel();
				// Removes only the pending auto-login message; a request that has already been
				// sent is handled through the ischanged flag instead.
				handler.removeMessages(0);
				LoginManager.getInstance().getLoginView().dismissOnekeyplay();
				LoginManager.getInstance().getLoginView().show();
				ischanged = true;
			}
		});
		autologindialog = DialogUtils.build(activity, autologin_view, false);
	}
}
