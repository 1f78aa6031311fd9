/*
 * Wraps every account request of the login module. Each method encrypts its arguments with
 * Encrypt.encryptWithABC, posts them through the HttpManger singleton and decodes the reply with
 * Encrypt.decode. A JSON "error" field equal to "0" counts as success. Results go into the shared
 * LoginManager singleton, which owns the dialogs and the UserInfo that setUserInfo fills, and into
 * IDUtils, which caches the last account. After a successful Login the steps run in a fixed order:
 * store user info, close the login dialog, cache the ID, show the float window, then showNotice,
 * which reads the notice URL just stored and may fall through to showBind.
 */
package com.dalreno.sdk.login;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalreno.sdk.Constants;
import com.dalreno.sdk.ErrorUtils;
import com.dalreno.sdk.UserInfo;
import com.dalreno.sdk.VqsManager;
import com.dalreno.sdk.floatwindow.ACTFloat;
import com.dalreno.sdk.http.HttpCallBackInterface;
import com.dalreno.sdk.http.HttpManger;
import com.dalreno.sdk.http.LoginListener;
import com.dalreno.sdk.utils.DeviceUtils;
import com.dalreno.sdk.utils.Encrypt;
import com.dalreno.sdk.utils.IDUtils;
import com.dalreno.sdk.utils.Md5Util;
import com.dalreno.sdk.utils.OtherUtils;
import com.dalreno.sdk.utils.SharedPreferencesUtils;

import java.sql.Date;
import java.text.SimpleDateFormat;

import org.apache.http.HttpEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录模块逻辑实现类
 *
 */
@SuppressWarnings("deprecation")
public class LoginFunc {
	public static String TAG = "456TAG";
	/**
	 * Preferences key under which sendMsg stores the msgid returned with a sent verification code.
	 */
	public static final String MSGID_SP = "msgid_sp";
	public static final String PW_PLACEHOLDER = "shadow123";
	public static String PW_NOW = "";

	/**
	 * 检测账号是否存在
	 * 
	 * @param account
	 *            账号
	 * @param callback
	 *            接口回调
	 */
	public static void checkAccount(final String account,
			final HttpCallBackInterface callback) {
		HttpEntity entity = Encrypt.encryptWithABC(account);
		HttpManger.getInstance().post(
				Constants.CHECK_ACCOUNT,
				new HttpCallBackInterface() {

					@Override
					public void onSuccess(String result) {
						try {
							result = Encrypt.decode(result);
							JSONObject json = new JSONObject(result);
							String error = json.getString("error");
							// Only an "error" of "0" counts as success. Any other value, a reply
							// that fails to decode or parse, or a network failure all end in
							// onFailure with an empty string, so the caller learns only yes or no.
							if (!OtherUtils.isEmpty(error) && error.equals("0")) {
								callback.onSuccess("");
							} else {
								callback.onFailure("");
							}
						} catch (Exception e) {
							callback.onFailure("");
						}
					}

					@Override
					public void onFailure(String errorID) {
						callback.onFailure("");
					}
				}, entity);
	}

	/**
	 * 发送验证码
	 * 
	 * @param activity第一个参数
	 * @param phonenumber
	 *            手机号
	 * @param type
	 *            类型
	 * @param handler
	 *            发送成功后通知的handler
	 * @param unclicked_img
	 *            未点击显示的图片
	 * @param click_img
	 *            点击显示的图片
	 * @param code_time_tv
	 *            时间显示textview
	 */
	public static void sendMsg(final Activity activity,
			final String phonenumber, final String type, final Handler handler,
			final ImageView unclicked_img, final ImageView click_img,
			final TextView code_time_tv) {
		HttpEntity entity = Encrypt.encryptWithABC(phonenumber, type);
		// The button swaps to its pressed image before the request is sent, so it looks busy until
		// the reply restores or replaces it.
		unclicked_img.setVisibility(View.INVISIBLE);
		click_img.setVisibility(View.VISIBLE);
		HttpManger.getInstance().post(Constants.SEND_MSG,
				new HttpCallBackInterface() {

					@Override
					public void onSuccess(String result) {
						try {
							result = Encrypt.decode(result);
							JSONObject json = new JSONObject(result);
							String error = json.getString("error");
							if (!OtherUtils.isEmpty(error)
									&& error.equals("0")) {
								JSONObject data = json.getJSONObject("data");
								String msgid = data.getString("msgid");
								// An empty msgid leaves the views untouched, so the pressed image
								// stays shown and no countdown starts.
								if (!OtherUtils.isEmpty(msgid)) {
									SharedPreferencesUtils.setStringDate(MSGID_SP,msgid);
									Log.e(TAG, "发送成功");
									// Message 0 tells the caller's handler to start its countdown,
									// while the timer text view takes the button's place.
									handler.sendEmptyMessage(0);
									unclicked_img.setVisibility(View.INVISIBLE);
									code_time_tv.setVisibility(View.VISIBLE);
									click_img.setVisibility(View.INVISIBLE);
								}
							} else {
								// A server-side rejection restores the unpressed button so the
								// user can try again, and shows the server's msg.
								unclicked_img.setVisibility(View.VISIBLE);
								click_img.setVisibility(View.INVISIBLE);
								String msg = json.getString("msg");
								ErrorUtils.Error(activity, msg);
							}
						} catch (JSONException e) {
							unclicked_img.setVisibility(View.VISIBLE);
							click_img.setVisibility(View.INVISIBLE);
							ErrorUtils.Error(activity, "");
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(String errorID) {
						unclicked_img.setVisibility(View.VISIBLE);
						click_img.setVisibility(View.INVISIBLE);
						// A network failure also restores the button and reports the "404" code to
						// ErrorUtils.
						ErrorUtils.Error(activity, "404");

					}
				}, entity);
	}

	/**
	 * 登录请求
	 * 
	 * @param activity第一个参数
	 * @param username
	 *            用户名
	 * @param pw_md5
	 *            md5后的密码
	 * @param loginlistener
	 *            接口回调
	 */
	public static void Login(final Activity activity, final String username,
			final String pw_md5, final LoginListener loginlistener) {
		// The loading dialog is shown before the request, and every path in both callbacks cancels
		// it.
		LoginManager.getInstance().getLoadingView().show();
		// The payload order is game id, user name, password hash, channel, then device info.
		// AutoLogin sends the same fields to the same endpoint.
		HttpEntity entity = Encrypt.encryptWithABC(DeviceUtils.gameid,
				username, pw_md5, DeviceUtils.channel,
				DeviceUtils.getDeviceInfo(activity));
		HttpManger.getInstance().post(Constants.LOGIN,
				new HttpCallBackInterface() {
					@Override
					public void onSuccess(String result) {
						try {
							// Cancelled first inside the try, so the loading dialog closes even
							// when the reply cannot be decoded or a field is missing.
							LoginManager.getInstance().getLoadingView().cancel();
							result = Encrypt.decode(result);
							JSONObject json = new JSONObject(result);
							String error = json.getString("error");
							if (!OtherUtils.isEmpty(error)
									&& error.equals("0")) {

								// Each getString throws if its key is absent. That sends the whole
								// reply to the catch block, which reports LoginFailure("error")
								// instead of a partial login.
								JSONObject data = json.getJSONObject("data");
								String memberid = data.getString("memberid");
								String playerid = data.getString("playerid");
								String isbinding = data.getString("isbinding");
								String loginName = data.getString("username");
								String mobileregister = data
										.getString("mobileregister");
								String sign = data.getString("sign");
								String logintime = data.getString("logintime");
								String phonenumber = data
										.getString("phonenumber");
								String usercoin = data.getString("usercoin");
								// 获取充值的类型
								VqsManager.PAY_STYLE = data.getString("pay_type");
								JSONObject gamenotice = data.getJSONObject("gamenotice");
								String url = gamenotice.getString("url");
								String rate = gamenotice.getString("rate");
								// 保存用户信息
								setUserInfo(loginName, pw_md5, memberid,playerid, isbinding, mobileregister,url, phonenumber, usercoin);
								// 关闭登陆框
								LoginManager.getInstance().getLoginView().cancel();

								// User info is stored before showNotice runs because showNotice
								// reads the notice URL back from LoginManager's UserInfo. The
								// game's LoginSuccess is called last, after the float window and
								// notice have been opened.
								Log.e(TAG, "登录成功");
								// 设置缓存账号
								IDUtils.setUserID(username, pw_md5);
								// 开启悬浮框
								StartFloatWindow();
								// 显示公告界面
								showNotice(rate);

								// 游戏提供的LoginSuccess接口回调
								loginlistener.LoginSuccess("success", playerid,
										loginName, logintime, sign);

							} else if (!OtherUtils.isEmpty(error)
									&& error.equals("2")) {
								// Error "2" carries a different account name in data. Login runs
								// again with that name, the same password hash and the same
								// listener, so the listener hears the outcome of that second
								// attempt.
								JSONObject data = json.getJSONObject("data");
								String account = data.getString("account");
								Log.e(LoginFunc.TAG, "账号迁移account:"+ account);
								Login(activity, account, pw_md5, loginlistener);
							} else {
								// The msg is shown only when non-empty but is passed to
								// LoginFailure either way.
								String msg = json.getString("msg");
								if (!OtherUtils.isEmpty(msg)) {
									ErrorUtils.Error(activity, msg);
								}
								// 接口回调登录失败
								loginlistener.LoginFailure(msg);
							}
						} catch (Exception e) {
							e.printStackTrace();
							// 接口回调登录失败
							loginlistener.LoginFailure("error");
							ErrorUtils.Error(activity, "");
						}
					}

					@Override
					public void onFailure(String errorID) {
						// A network failure closes the loading dialog and reports "error" to the
						// listener, matching the parse-failure path.
						LoginManager.getInstance().getLoadingView().cancel();
						ErrorUtils.Error(activity, "404");
						loginlistener.LoginFailure("error");
						Log.e(TAG, "登录失败");
					}
				}, entity);
	}

	// 手机注册
	public static void PhoneRegister(final Activity activity,
			final String phonenumber, String code, final String pw, String msgid) {

		// Both the MD5 hash and the plain password are sent, after the phone number, the code and
		// the caller's msgid. DeviceUtils.getPhoneNumber adds the device's own number.
		HttpEntity entity = Encrypt.encryptWithABC(DeviceUtils.gameid,
				phonenumber, code, Md5Util.md5(pw), msgid,
				DeviceUtils.channel, DeviceUtils.getPhoneNumber(activity), pw);
		HttpManger.getInstance().post(Constants.PHONE_REGISTER,
				new HttpCallBackInterface() {
					@Override
					public void onSuccess(String result) {
						try {
							LoginManager.getInstance().getLoadingView().cancel();
							result = Encrypt.decode(result);
							JSONObject json = new JSONObject(result);
							String error = json.getString("error");
							if (!OtherUtils.isEmpty(error)
									&& error.equals("0")) {
								Log.e(TAG, "注册成功");
								// A successful registration only caches the phone number with the
								// password hash and returns to the login dialog with one-key play
								// hidden. It does not log in.
								IDUtils.setUserID(phonenumber, Md5Util.md5(pw));
								// 关闭注册框 显示登录框
								LoginManager.getInstance().getRegisterView().cancel();
								LoginManager.getInstance().getLoginView().show();
								LoginManager.getInstance().getLoginView().dismissOnekeyplay();
							} else {
								String msg = json.getString("msg");
								if (!OtherUtils.isEmpty(msg)) {
									ErrorUtils.Error(activity, msg);
								}
							}
						} catch (JSONException e) {
							ErrorUtils.Error(activity, "");
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(String errorID) {
						LoginManager.getInstance().getLoadingView().cancel();
						ErrorUtils.Error(activity, "404");

					}
				}, entity);
	}

	/**
	 * 普通账号注册方法
	 * 
	 * @param activity第一个参数
	 * @param userid
	 *            用户名
	 * @param pw
	 *            密码
	 */
	public static void IDRegister(final Activity activity, final String userid,
			final String pw) {
		LoginManager.getInstance().getLoadingView().show();
		// Same payload as PhoneRegister without the code and msgid: game id, user id, password
		// hash, channel, device phone number and plain password.
		HttpEntity entity = Encrypt.encryptWithABC(DeviceUtils.gameid, userid,
				Md5Util.md5(pw), DeviceUtils.channel,
				DeviceUtils.getPhoneNumber(activity), pw);
		HttpManger.getInstance().post(
				Constants.NICKNAME_REGISTER,
				new HttpCallBackInterface() {

					@Override
					public void onSuccess(String result) {
						// Cancelled before the try, so the loading dialog closes on every reply,
						// parseable or not.
						LoginManager.getInstance().getLoadingView().cancel();
						try {
							result = Encrypt.decode(result);
							JSONObject json = new JSONObject(result);
							String error = json.getString("error");
							if (!OtherUtils.isEmpty(error)
									&& error.equals("0")) {
								Log.e(TAG, "注册成功");
								IDUtils.setUserID(userid, Md5Util.md5(pw));
								// 关闭注册框 显示登录框
								LoginManager.getInstance().getRegisterView().cancel();
								LoginManager.getInstance().getLoginView().show();
								LoginManager.getInstance().getLoginView().dismissOnekeyplay();
							} else {
								// Unlike PhoneRegister, the server msg is passed to ErrorUtils
								// even when empty.
								String msg = json.getString("msg");
								ErrorUtils.Error(activity, msg);
							}
						} catch (JSONException e) {
							ErrorUtils.Error(activity, "");
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(String errorID) {
						LoginManager.getInstance().getLoadingView().cancel();
						ErrorUtils.Error(activity, "404");
					}
				}, entity);
	}

	/**
	 * 一键注册方法
	 * 
	 * @param activity
	 *            第一个参数
	 * @param userid
	 *            用户名
	 * @param pw
	 *            密码
	 */
	public static void OneKeyRegister(final Activity activity,
			final String userid, final String pw,
			final HttpCallBackInterface onekeycallback) {
		LoginManager.getInstance().getLoadingView().show();
		// Posts to the same endpoint with the same payload as IDRegister; only the handling of the
		// reply differs.
		HttpEntity entity = Encrypt.encryptWithABC(DeviceUtils.gameid, userid,
				Md5Util.md5(pw), DeviceUtils.channel,
				DeviceUtils.getPhoneNumber(activity), pw);
		HttpManger.getInstance().post(
				Constants.NICKNAME_REGISTER,
				new HttpCallBackInterface() {

					@Override
					public void onSuccess(String result) {
						LoginManager.getInstance().getLoadingView().cancel();
						try {
							result = Encrypt.decode(result);
							JSONObject json = new JSONObject(result);
							String error = json.getString("error");
							if (!OtherUtils.isEmpty(error)
									&& error.equals("0")) {
								Log.e(TAG, "注册成功");
								// Instead of switching dialogs, the credentials go into both the
								// IDUtils cache and LoginManager's in-memory UserInfo. The
								// caller's callback decides what happens next.
								IDUtils.setUserID(userid, Md5Util.md5(pw));
								// 设置用户名密码
								LoginManager.getInstance().setUserInfo(userid,Md5Util.md5(pw));
								// 接口回调注册成功
								onekeycallback.onSuccess("");
							} else {
								// 接口回调注册失败
								onekeycallback.onFailure("");
								String msg = json.getString("msg");
								ErrorUtils.Error(activity, msg);
							}
						} catch (JSONException e) {
							// 接口回调注册失败
							onekeycallback.onFailure("");
							ErrorUtils.Error(activity, "");
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(String errorID) {
						// 接口回调注册失败
						onekeycallback.onFailure("");
						LoginManager.getInstance().getLoadingView().cancel();
						ErrorUtils.Error(activity, "404");
					}
				}, entity);
	}

	/**
	 * 自动登录方法(偏好信息)
	 * 
	 * @param activity第一个参数
	 * @param userinfo
	 *            偏好信息
	 * @param callback
	 *            登录接口回调
	 */
	public static void AutoLogin(Activity activity, UserInfo userinfo,
			HttpCallBackInterface callback) {

		// Username and password are sent exactly as stored in UserInfo, with no hashing here. The
		// raw reply goes straight to the caller's callback, which must decode and parse it itself,
		// unlike Login.
		HttpEntity entity = Encrypt.encryptWithABC(DeviceUtils.gameid,
				userinfo.getUsername(), userinfo.getPassword(),
				DeviceUtils.channel, DeviceUtils.getDeviceInfo(activity));
		HttpManger.getInstance().post(Constants.LOGIN,
				callback, entity);
	}

	/**
	 * 开启显示float view
	 */
	public static void StartFloatWindow() {
		ACTFloat.getInstance().show();
	}

	/**
	 * 保存用户信息
	 *
	 * @param username
	 *            用户名
	 * @param pw
	 *            密码 md5值
	 * @param Memberid
	 *            memberid
	 * @param Playerid
	 *            playerid
	 * @param isbind
	 *            是否绑定手机
	 * @param isphoneuser
	 *            是否是手机用户
	 * @param gamenotice
	 *            公告地址
	 */
	public static void setUserInfo(String username, String pw, String Memberid,String Playerid, String isbind, String isphoneuser,String gamenotice, String phonenumber, String usercoin) {
		// User name, password hash and notice URL are overwritten only when non-empty, so an empty
		// value keeps the previous one. The remaining six fields are always overwritten, even with
		// empty values.
		if (!OtherUtils.isEmpty(username)) {
			LoginManager.getInstance().getUserInfo().setUsername(username);
		}
		if (!OtherUtils.isEmpty(pw)) {
			LoginManager.getInstance().getUserInfo().setPassword(pw);

		}
		if (!OtherUtils.isEmpty(gamenotice)) {
			LoginManager.getInstance().getUserInfo().setNotice(gamenotice);
		}
		LoginManager.getInstance().getUserInfo().setMemberid(Memberid);
		LoginManager.getInstance().getUserInfo().setPlayerid(Playerid);
		LoginManager.getInstance().getUserInfo().setIsbind(isbind);
		LoginManager.getInstance().getUserInfo().setIsphoneuser(isphoneuser);
		LoginManager.getInstance().getUserInfo().setPhonenumber(phonenumber);
		LoginManager.getInstance().getUserInfo().setUsercoin(usercoin);

	}

	/**
	 * 根据公告的显示规则去显示公告框
	 *
	 * @param rate
	 *            为"1"时每天只显示一次
	 */
	public static void showNotice(String rate) {
		// 获取公告地址,判断是否存在
		String notice_url = LoginManager.getInstance().getUserInfo().getNotice();
		// Without a notice URL, the auto-login dialog is closed and the bind prompt is considered
		// instead, so showBind runs only on this branch.
		if (!OtherUtils.isEmpty(notice_url)) {
			// Rate "1" limits the notice to once per calendar day. Today's date as yyyyMMdd is
			// compared with the value stored under NOTICE_DATE, and only a different value shows
			// the notice and stores today. A second login on the same day skips the notice but
			// still closes the auto-login dialog, while any other rate shows it every time.
			if (!OtherUtils.isEmpty(rate) && rate.equals("1")) {
				SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
				Date curDate = new Date(System.currentTimeMillis());
				String dateStr = formatter.format(curDate);
				if (!SharedPreferencesUtils.getStringDate("NOTICE_DATE").equals(dateStr)) {
					SharedPreferencesUtils.setStringDate("NOTICE_DATE",dateStr);
					// 显示公告框
					LoginManager.getInstance().getNoticeView().show();
				}
				LoginManager.getInstance().getAutoLoginView().cancel();
			} else {
				// 显示公告框
				LoginManager.getInstance().getNoticeView().show();
				// 关闭登陆界面
				LoginManager.getInstance().getAutoLoginView().cancel();
			}

		} else {
			// 关闭登陆界面
			LoginManager.getInstance().getAutoLoginView().cancel();
			showBind();
		}
	}

	/**
	 * 显示绑定手机提示框
	 */
	public static void showBind() {
		// 判断是否已绑定手机
		if (!LoginManager.getInstance().getUserInfo().getIsbind().equals("1")) {
			// Only users whose isbind is not "1" get here. The prompt, and the closing of the
			// auto-login dialog, are skipped whenever OtherUtils.is24hLater("BIND_NOTICE") returns
			// true.
			if (!OtherUtils.is24hLater("BIND_NOTICE")) {
				// 显示绑定提示框
				LoginManager.getInstance().getBindNoticeView().show();
				// 关闭登陆框
				LoginManager.getInstance().getAutoLoginView().cancel();
			}
		}
	}

}
