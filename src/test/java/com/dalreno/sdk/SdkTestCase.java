/*
 * Base class for the SDK tests. Before each test it starts an SdkServer, points the login and pay
 * endpoints at it, deletes the remembered-accounts file and clears the SDK singletons. It then
 * gives the device a fresh ANDROID_ID and runs init on a plain activity. Listener callbacks are
 * appended to calls. Tests drive dialogs and screens by resource name through view and dialogWith,
 * and step the main looper with await until the SDK's background work shows up.
 */
package com.dalreno.sdk;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.dalreno.sdk.floatwindow.ACTFloat;
import com.dalreno.sdk.http.LoginListener;
import com.dalreno.sdk.http.PayListener;
import com.dalreno.sdk.hybrid.HybridHttp;
import com.dalreno.sdk.login.LoginFunc;
import com.dalreno.sdk.login.LoginManager;
import com.dalreno.sdk.utils.IDUtils;
import com.dalreno.sdk.utils.Md5Util;
import com.dalreno.sdk.utils.SharedPreferencesUtils;
import com.dalreno.sdk.utils.ViewUtils;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import sdkserver.SdkServer;

/** A game that embeds the SDK, against the server stand-in: what every test starts from. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {
	/**
	 * Static so that the static helper textedCode can ask it for codes; each test starts a new
	 * one.
	 */
	protected static SdkServer server;
	/**
	 * Listener callbacks in arrival order; tests clear it before an action and then await a new
	 * entry.
	 */
	protected final List<String> calls = new ArrayList<>();
	protected Activity game;

	protected final LoginListener loginListener = new LoginListener() {
		public void LoginSuccess(String status, String userId, String userName, String loginTime, String sign) {
			// A success with an empty loginTime or sign gets " unsigned" appended, so a signed
			// success ends with the user name.
			calls.add("LoginSuccess " + status + " " + userId + " " + userName + (loginTime.isEmpty() || sign.isEmpty() ? " unsigned" : ""));
		}

		public void LoginFailure(String message) {
			calls.add("LoginFailure " + message);
		}
	};

	protected final PayListener payListener = new PayListener() {
		public void PaySuccess(String message) {
			calls.add("PaySuccess " + message);
		}

		public void PayFailure(String message) {
			calls.add("PayFailure " + message);
		}

		public void PayCancel(String message) {
			calls.add("PayCancel " + message);
		}
	};

	@Before
	public void startGame() throws Exception {
		server = SdkServer.start();
		HybridHttp.INTERFACE_LOGIN = server.url + "channel/login";
		HybridHttp.INTERFACE_PAY = server.url + "channel/pay";
		// Deleting the ids file means no account is remembered from an earlier test.
		new File(IDUtils.FILE_PATH + IDUtils.FILE_NAME).delete();
		LoginManager.Code_Time = 60;
		// a new process: no one logged in yet
		LoginManager.loginManager = null;
		VqsManager.vqsManager = null;
		ACTFloat.actFloat = null;
		game = Robolectric.buildActivity(Activity.class).setup().get();
		// each test is a device of its own: the stand-in remembers which account a device last used
		Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "device-" + System.nanoTime());
		// init runs only once the endpoints, the ids file and the device id are all in place.
		VqsManager.getInstance().init(game, loginListener, payListener);
	}

	/** a first start's one-key play, through to its auto login; answers the new account */
	protected String oneKeyPlay() {
		// Waits for the one-key button, taps it, then waits for any LoginSuccess. The returned
		// name is read from LoginManager, not from the callback.
		VqsManager.getInstance().login();
		await(() -> dialogWith("vqs_onekey_play") != null);
		view(dialogWith("vqs_onekey_play"), "vqs_onekey_play").performClick();
		await(() -> loggedIn() != null);
		return LoginManager.getInstance().getUserInfo().getUsername();
	}

	/**
	 * Seeded from the clock, so numbers differ between runs as well as between calls.
	 */
	private static long phones = System.currentTimeMillis() % 100000000L;

	/** a phone number no account has yet */
	protected static String newPhone() {
		// Pre-increments and keeps eight digits: phones = 12345677 gives "13812345678", which
		// isMobileNum accepts.
		return "138" + String.format("%08d", ++phones % 100000000L);
	}

	/** the login dialog: login()'s own, or the one that switching account opens */
	protected Dialog loginDialog() {
		// When the login dialog is not up, login() may show the auto-login dialog instead. That
		// dialog is cancelled before the login dialog is looked up. Nothing waits after that
		// click, so a null return means the login dialog did not show at once.
		if (dialogWith("vqs_login_login_tv") == null) {
			VqsManager.getInstance().login();
			await(() -> dialogWith("vqs_login_login_tv") != null || dialogWith("vqs_autologin_cancel_img") != null);
		}
		if (dialogWith("vqs_autologin_cancel_img") != null) {
			view(dialogWith("vqs_autologin_cancel_img"), "vqs_autologin_cancel_img").performClick();
		}
		return dialogWith("vqs_login_login_tv");
	}

	/** registers a phone account in the register dialog, with the code the stand-in printed */
	protected void registerByPhone(String phone, String pw) {
		view(loginDialog(), "vqs_login_register_tv").performClick();
		Dialog register = dialogWith("vqs_register_register_tv");
		view(register, "vqs_register_change_phonenumber_iv").performClick();
		type(view(register, "vqs_register_phonenumber_et"), phone);
		type(view(register, "vqs_phoneregister_phonecode_et"), textedCode(view(register, "vqs_register_getcode_unclicked_img"), phone));
		type(view(register, "vqs_phoneregister_pw_et"), pw);
		view(register, "vqs_register_register_tv").performClick();
		// Passwords are remembered as MD5 hex, so the wait compares phone/md5(pw). It also waits
		// for the login dialog to be showing again.
		await(() -> remembered().contains(phone + "/" + Md5Util.md5(pw)) && dialogWith("vqs_login_login_tv") != null);
	}

	/** taps a get-code button; answers the code the stand-in printed, once the SDK holds its msgid */
	protected static String textedCode(View button, String phone) {
		// The msgid is read before the click. A changed value shows the SDK has handled the reply,
		// and only then is the server asked for the code.
		String msgid = SharedPreferencesUtils.getStringDate(LoginFunc.MSGID_SP);
		button.performClick();
		await(() -> !msgid.equals(SharedPreferencesUtils.getStringDate(LoginFunc.MSGID_SP)));
		return server.codeFor(phone);
	}

	/** logs in through the login dialog */
	protected void loginByDialog(String username, String pw) {
		Dialog login = loginDialog();
		type(view(login, "vqs_login_username_et"), username);
		type(view(login, "vqs_login_pw_et"), pw);
		// Cleared just before the click, so await sees only this login's callback, success or
		// failure.
		calls.clear();
		view(login, "vqs_login_login_tv").performClick();
		await(() -> !calls.isEmpty());
	}

	/** the last LoginSuccess call, or null */
	protected String loggedIn() {
		// Scans from the end, so a later login wins over an earlier one.
		for (int i = calls.size() - 1; i >= 0; i--) {
			if (calls.get(i).startsWith("LoginSuccess")) {
				return calls.get(i);
			}
		}
		return null;
	}

	/** a game start after the first: init and login() again */
	protected void restart() {
		// The same activity and singletons are kept; only calls is reset, so the test sees just
		// this start's callbacks.
		calls.clear();
		VqsManager.getInstance().init(game, loginListener, payListener);
		VqsManager.getInstance().login();
	}

	protected static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	/**
	 * Sets the field's text directly, without key events or focus changes.
	 */
	protected static void type(View view, String text) {
		((TextView) view).setText(text);
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** the float button's window, or null */
	protected View floatButton() {
		// The float button is a window added through the WindowManager, not a dialog, so it is
		// found through the shadow's list of added views. The whole window is returned.
		for (View window : ((ShadowWindowManagerImpl) Shadow.extract(game.getWindowManager())).getViews()) {
			if (view(window, "iv_float") != null) {
				return window;
			}
		}
		return null;
	}

	/** the accounts the ids file remembers, newest first */
	protected static List<String> remembered() {
		List<String> names = new ArrayList<>();
		// Entries read "username/password", with the password as stored. After registering that is
		// an MD5 hex. With no ids file the list is empty.
		List<UserInfo> list = IDUtils.getSDcardIDs();
		if (list != null) {
			for (UserInfo info : list) {
				names.add(info.getUsername() + "/" + info.getPassword());
			}
		}
		return names;
	}

	/** the account the ids file remembers first, or "" */
	protected static String newest() {
		List<String> names = remembered();
		return names.isEmpty() ? "" : names.get(0);
	}

	/** runs the main looper, 50 ms of its clock at a time, until the condition holds (10 s at most) */
	protected static void await(BooleanSupplier condition) {
		// Checks after every 50 ms step, so a condition already true costs one step. The 10 ms
		// real sleep lets SDK threads run. After 400 failed checks it throws.
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("timed out");
	}

	/** the showing dialog that holds a view of that name, or null */
	protected static Dialog dialogWith(String name) {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// isShowing skips dialogs that closed but are still in the shown list.
			if (dialog.isShowing() && view(dialog.getWindow().getDecorView(), name) != null) {
				return dialog;
			}
		}
		return null;
	}

	/**
	 * The cast is unchecked, so a wrong view type only surfaces as a ClassCastException where the
	 * caller uses the result.
	 */
	@SuppressWarnings("unchecked")
	protected static <T extends View> T view(View root, String name) {
		return (T) ViewUtils.find(root, "id", name);
	}

	protected static <T extends View> T view(Dialog dialog, String name) {
		return view(dialog.getWindow().getDecorView(), name);
	}

	protected static <T extends View> T view(Activity activity, String name) {
		return view(activity.getWindow().getDecorView(), name);
	}

	/** the next activity the SDK started */
	protected static Intent started() {
		// getNextStartedActivity removes the intent it returns, so successive calls walk through
		// the started activities in order.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		return intent;
	}
}
