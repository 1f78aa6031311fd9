/*
 * Holds the login module's shared state in one lazily created instance: the host activity, the
 * game's LoginListener, every login dialog and the current UserInfo. init must run before login,
 * because it builds the dialogs that the login paths show. login picks where the account comes
 * from. On first start it asks the server for an account tied to the device, otherwise it reads
 * the locally cached ID. Either way it falls back to the SD-card ID and finally to the login
 * dialog with one-key play.
 */
package com.dalreno.sdk.login;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.dalreno.sdk.Constants;
import com.dalreno.sdk.UserInfo;
import com.dalreno.sdk.http.HttpCallBackInterface;
import com.dalreno.sdk.http.HttpManger;
import com.dalreno.sdk.http.LoginListener;
import com.dalreno.sdk.login.view.AutoLoginView;
import com.dalreno.sdk.login.view.BindNoticeView;
import com.dalreno.sdk.login.view.BindView;
import com.dalreno.sdk.login.view.LoadingView;
import com.dalreno.sdk.login.view.LoginView;
import com.dalreno.sdk.login.view.NoticeView;
import com.dalreno.sdk.login.view.RegisterView;
import com.dalreno.sdk.login.view.UpdateView;
import com.dalreno.sdk.utils.DeviceUtils;
import com.dalreno.sdk.utils.Encrypt;
import com.dalreno.sdk.utils.IDUtils;
import com.dalreno.sdk.utils.OtherUtils;

import org.apache.http.HttpEntity;
import org.json.JSONObject;

/**
 * 登陆模块管理类
 *
 */
public class LoginManager {
	public static String TAG = "456TAG";
	public static LoginManager loginManager;
	public static final String DEFAULT_UNF = "v3_";
	public static final String DEFAULT_PW = "vqs123456";
	public static int Code_Time = 60;
	private Activity activity;
	private AutoLoginView autologinView;
	private LoginView loginView;
	private RegisterView registerView;
	private BindView bindView;
	private BindNoticeView bindnoticeView;
	private LoadingView loadingView;
	private LoginListener loginListener;
	private NoticeView noticeView;
	private UserInfo userinfo;
	private UpdateView updateView;

	public void setUserInfo(String username, String pw) {
		getUserInfo().setUsername(username);
		getUserInfo().setPassword(pw);
	}

	public UserInfo getUserInfo() {
		// Created when OtherUtils.isEmpty reports none, so repeated calls share one object.
		if (OtherUtils.isEmpty(userinfo)) {
			userinfo = new UserInfo();
		}
		return userinfo;
	}

	public static LoginManager getInstance() {
		// Created on the first call, and every later call returns the same instance. LoginFunc and
		// PopAdapter rely on this to reach the same dialogs.
		if (OtherUtils.isEmpty(loginManager)) {
			loginManager = new LoginManager();
		}

		return loginManager;
	}

	public void init(Activity activity, LoginListener loginListener) {
		this.activity = activity;
		this.loginListener = loginListener;
		initView();
	}

	private void getOldId() {
		// Sends device info and game id to CHECKDEVICE. An "error" of "0" supplies an account and
		// password that are cached, loaded into UserInfo and shown in the auto-login dialog. Any
		// other reply, exception or network failure falls back to SDcardIDLogin.
		HttpEntity entity = Encrypt.encryptWithABC(DeviceUtils.getDeviceInfo(activity), DeviceUtils.gameid);
		HttpManger.getInstance().post(Constants.CHECKDEVICE,
				new HttpCallBackInterface() {
					@Override
					public void onSuccess(String result) {
						try {
							result = Encrypt.decode(result);
							JSONObject json = new JSONObject(result);
							String error = json.getString("error");
							if (error.equals("0")) {
								JSONObject data = json.getJSONObject("data");
								String account = data.getString("account");
								String pwd = data.getString("pwd");
								IDUtils.setUserID(account, pwd);
								setUserInfo(account, pwd);
								autoLogin();
							} else {
								SDcardIDLogin();
							}
						} catch (Exception e) {
							SDcardIDLogin();
						}

					}

					@Override
					public void onFailure(String errorID) {
						SDcardIDLogin();
					}
				}, entity);
	}

	public void login() {
		if (OtherUtils.isAppFristStart()) {
			Log.e(TAG, "第一次启动");
			getOldId();
		} else {
			Log.e(TAG, "多次启动");
			// Replaces the current UserInfo with the locally cached ID; an empty result falls
			// through to the SD-card ID.
			getInstance().userinfo = IDUtils.getNativeID();
			if (OtherUtils.isEmpty(getInstance().userinfo)) {
				Log.e(TAG, "无偏好信息");
				SDcardIDLogin();
			} else {
				Log.e(TAG, "有偏好信息");
				autoLogin();
			}
		}
	}

	private void SDcardIDLogin() {
		getInstance().userinfo = IDUtils.getSDcardID();
		if (OtherUtils.isEmpty(getInstance().userinfo)) {
			Log.e(TAG, "无账号 显示登录页面");
			// With no account found anywhere, the one-key play option is enabled before the login
			// dialog opens.
			loginView.showOnekeyplay();
			loginView.show();
		} else {
			Log.e(TAG, "有账号 自动登录");
			autoLogin();
		}
	}

	public AutoLoginView getAutoLoginView() {
		return autologinView;
	}

	public NoticeView getNoticeView() {
		return noticeView;
	}

	public BindNoticeView getBindNoticeView() {
		return bindnoticeView;
	}

	public BindView getBindView() {
		return bindView;
	}

	public LoadingView getLoadingView() {
		return loadingView;
	}

	public RegisterView getRegisterView() {
		return registerView;
	}

    public UpdateView getUpdateView(){
        return updateView;
    }

	public LoginView getLoginView() {
		return loginView;
	}

	private void autoLogin() {
		// Needs userinfo already set by one of the lookup paths above, since it reads the username
		// for the auto-login dialog.
		autologinView.setUserID(getInstance().userinfo.getUsername());
		autologinView.show();
	}

	private void initView() {
		initLoginView();
		initAutologinView();
		initLoadingView();
		initRegisterView();
		initBindView();
		initBindNoticeView();
		initNoticeView();
		initUpdateView();

	}

	private void initUpdateView() {
		updateView = new UpdateView(activity);
		
	}

	private void initNoticeView() {
		noticeView = new NoticeView(activity);
	}

	private void initLoadingView() {
		loadingView = new LoadingView(activity);
	}

	private void initRegisterView() {
		registerView = new RegisterView(activity, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The back image returns from registration to the login dialog; clicks on other
				// views do nothing in this listener.
				if (OtherUtils.isclicked(v, registerView.getBackImg())) {
					loginView.show();
					registerView.cancel();
				}
			}
		});
	}

	private void initAutologinView() {
		autologinView = new AutoLoginView(activity, loginListener);
	}

	private void initLoginView() {
		loginView = new LoginView(activity, loginListener);
	}

	private void initBindNoticeView() {
		bindnoticeView = new BindNoticeView(activity);
	}

	private void initBindView() {
		bindView = new BindView(activity);
	}

}
