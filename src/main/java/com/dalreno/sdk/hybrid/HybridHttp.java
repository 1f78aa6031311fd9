/*
 * Connects the SDK to a channel. Login and OtherPay build a JSON payload with JsonUtils, encode it
 * with Encrypt, compress it with ZipUtils and send the raw bytes through HttpManger's retrying
 * post. Replies are passed through Encrypt.decode and parsed as JSON, and an error field of "0"
 * means success. Login failures fall back to HybridLogin, while payment failures go to
 * VqsManager's pay listener, with server codes shown by HybridError. HybridInit, HybridLogin,
 * HybridPay and the lifecycle hooks have empty bodies here.
 */
package com.dalreno.sdk.hybrid;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.heepay.plugin.api.HeepayPlugin;
import com.heepay.plugin.exception.CrashHandler;
import com.ipaynow.plugin.api.IpaynowPlugin;
import com.dalreno.sdk.VqsManager;
import com.dalreno.sdk.http.HttpCallBackInterface;
import com.dalreno.sdk.http.HttpManger;
import com.dalreno.sdk.http.LoginListener;
import com.dalreno.sdk.pay.PayFunc;
import com.dalreno.sdk.utils.DeviceUtils;
import com.dalreno.sdk.utils.Encrypt;
import com.dalreno.sdk.utils.JsonUtils;
import com.dalreno.sdk.utils.OtherUtils;
import com.dalreno.sdk.utils.ZipUtils;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONObject;

public class HybridHttp {
	/**
	 * Sent in both the login and pay payloads; it is empty unless a caller assigns it.
	 */
	public static String CHANNEL = "";
	/**
	 * Both endpoints are public static, so callers can reassign them before Login or OtherPay
	 * runs.
	 */
	public static String INTERFACE_LOGIN = "http://203.0.113.10:8800/index.php/channel/Test/login";
	public static String INTERFACE_PAY = "http://203.0.113.10:8800/index.php/channel/Test/pay";

	public static void setCallback(Activity activity, String data,
			String pay_platform) {
		// pay_platform must not be null. PAY_STYLE_WECHATE_APP goes to HeepayPlugin, and every
		// other value goes to IpaynowPlugin with this activity as the result activity.
		if (pay_platform.equals(PayFunc.PAY_STYLE_WECHATE_APP)) {
			HeepayPlugin.pay(activity, data);
		} else {
			IpaynowPlugin.getInstance().setCallResultActivity(activity)
					.pay(data);
		}
	}

	public static void payInit(Activity activity)
	{
		// Initialises the Ipaynow plugin and installs Heepay's CrashHandler with the application
		// context.
		IpaynowPlugin.getInstance().init(activity);
		CrashHandler.getInstance().init(activity.getApplicationContext());
	}

	/**
	 * 渠道内部初始化
	 */
	public static void HybridInit(Activity activity) {

	}

	public static void Login(final Context context, String userid,
			String username, String sign, final LoginListener loginlistener) {
		// Payload values in order: userid, sign, CHANNEL, device info, game id.
		String s = JsonUtils.String2JsonABC(userid, sign, CHANNEL,
				DeviceUtils.getDeviceInfo(context), DeviceUtils.gameid)
				.toString();
		// The encoded text is turned into bytes with the platform default charset before
		// compression, and the server must reverse these steps.
		byte[] b = ZipUtils.compress(Encrypt.encode(s).getBytes());
		HttpEntity entity = new ByteArrayEntity(b);
		HttpManger.getInstance().post(INTERFACE_LOGIN,
				new HttpCallBackInterface() {

					@Override
					public void onSuccess(String result) {
						try {
							JSONObject json = new JSONObject(
									Encrypt.decode(result));
							String error = json.getString("error");
							String msg = json.getString("msg");
							// On error "0", a missing data key throws into the catch below. closed
							// "0" reports success with the server's user fields; any other value
							// reports LoginFailure("closed").
							if (error.equals("0")) {
								JSONObject data = json.getJSONObject("data");
								String closed = data.getString("closed");
								String vqs_userid = data.getString("userid");
								String vqs_sign = data.getString("sign");
								String vqs_logintime = data
										.getString("logintime");
								String vqs_username = data
										.getString("username");
								if (closed.equals("0")) {
									loginlistener.LoginSuccess("success",
											vqs_userid, vqs_username,
											vqs_logintime, vqs_sign);
								} else {
									loginlistener.LoginFailure("closed");
								}
							} else {
								// Failure

								HybridLogin(context, loginlistener);
								HybridError.Error(context, msg);
							}
						} catch (Exception e) {
							// A decode failure or a missing JSON key also falls back to
							// HybridLogin.
							HybridLogin(context, loginlistener);
							Toast.makeText(context, "服务器验证失败1",
									Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(String errorID) {
						// Reached after a network exception or two non-200 replies; the Toast
						// appends the game id.
						HybridLogin(context, loginlistener);
						Toast.makeText(
								context,
								"网络链接失败" + DeviceUtils.gameid,
								Toast.LENGTH_SHORT).show();
					}
				}, entity);
	}

	public static void OtherPay(final Context context, String userid,
			final String money, final String productname, final String orderid,
			String customparameter) {
		String s = null;

		// An empty custom parameter is replaced by the literal "sss".
		if (OtherUtils.isEmpty(customparameter)) {
			s = JsonUtils.String2JsonABC(DeviceUtils.gameid, userid, money,
					productname, orderid, CHANNEL, "sss").toString();
		} else {
			s = JsonUtils.String2JsonABC(DeviceUtils.gameid, userid, money,
					productname, orderid, CHANNEL, customparameter).toString();
		}

		byte[] b = ZipUtils.compress(Encrypt.encode(s).getBytes());
		HttpEntity entity = new ByteArrayEntity(b);
		HttpManger.getInstance().post(INTERFACE_PAY,
				new HttpCallBackInterface() {

					@Override
					public void onSuccess(String result) {

						try {
							JSONObject json = new JSONObject(
									Encrypt.decode(result));
							String error = json.getString("error");

							if (error.equals("0")) {
								JSONObject data = json.getJSONObject("data");
								String userid = data.getString("userid");
								String payorer = data.getString("payorer");
								// money is divided by 100 before HybridPay. For example, "600"
								// becomes 6.0 and is passed as "6.0". The order id passed is the
								// server's payorer, and userid comes from the response.
								float m = Float.valueOf(money);
								HybridPay(
										context,
										productname,
										userid,
										payorer,
										String.valueOf(m / 100));
							} else {
								// A nonzero error reports PayFailure first and then shows the
								// server code.
								VqsManager.getInstance()
										.getPayListener()
										.PayFailure("充值失败1");
								String msg = json.getString("msg");

								HybridError.Error(context, msg);

							}
						} catch (Exception e) {
							// Also covers a non-numeric money, because Float.valueOf throws
							// NumberFormatException.
							VqsManager.getInstance().getPayListener()
									.PayFailure("充值失败2");
						}
					}

					@Override
					public void onFailure(String errorID) {
						// HttpManger passes an empty errorID, so the listener receives an empty
						// message.
						VqsManager.getInstance().getPayListener()
								.PayFailure(errorID);
					}
				}, entity);

	}

	/**
	 * 您的登陆接口
	 * 
	 * @param context
	 * @param loginlistener
	 */
	public static void HybridLogin(Context context,
			LoginListener loginlistener) {

	}

	/**
	 * 您的充值接口
	 * 
	 * @param context
	 * @param productname
	 * @param userid
	 * @param orderid
	 * @param money
	 *            金额
	 */
	public static void HybridPay(Context context, String productname,
			String userid, String orderid, String money) {

	}

	/**
	 * The lifecycle hooks have empty bodies, so calling them has no effect here.
	 */
	public static void onResume(Activity acitivty) {
	}

	public static void onPause(Activity activity) {
	}

	public static void onStop(Activity activity) {
	}

	public static void onDestroy(Activity activity) {
	}
}
