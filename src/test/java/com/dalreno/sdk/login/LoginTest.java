/*
 * Covers the login front end: auto login at start from prefs or from the ids file, the
 * three-second wait and its switch-account button, field checks in the login dialog, the password
 * eye, and the remembered-account list. It also covers one-key play and its retries, registering
 * by phone or username, the code countdown and the agreement link. Each test builds state with the
 * SdkTestCase helpers (oneKeyPlay, restart, dialogWith, view, type, toast, remembered). It then
 * reads dialogs, toasts and the listener calls.
 */
package com.dalreno.sdk.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.dalreno.sdk.Constants;
import com.dalreno.sdk.SdkTestCase;
import com.dalreno.sdk.VqsManager;
import com.dalreno.sdk.activity.WebViewActivity;
import com.dalreno.sdk.utils.IDUtils;
import com.dalreno.sdk.utils.Md5Util;
import com.dalreno.sdk.utils.SharedPreferencesUtils;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import sdkserver.SdkServer;

public class LoginTest extends SdkTestCase {

	/**
	 * Waits for the auto-login dialog and checks that it names the account. It then waits for the
	 * listener's success, whose last word must be that same username.
	 */
	private void awaitAutoLogin(String username) {
		await(() -> dialogWith("vqs_autologin_userid_tv") != null);
		assertEquals(username, text(view(dialogWith("vqs_autologin_userid_tv"), "vqs_autologin_userid_tv")));
		await(() -> loggedIn() != null);
		assertTrue(loggedIn(), loggedIn().endsWith(" " + username));
	}

	/**
	 * The dropdown shows in a popup window, so its list is taken from the latest popup the app
	 * opened, which is the one this click just opened.
	 */
	private ListView accountList(Dialog login) {
		view(login, "vqs_login_moreid_iv").performClick();
		return (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	@Test
	public void aFirstStartAutoLogsInWithTheAccountThisDeviceLastUsed() {
		String username = oneKeyPlay();
		// the game is installed anew: no prefs, no ids file
		game.getSharedPreferences("vqs_sdk", 0).edit().clear().commit();
		new File(IDUtils.FILE_PATH + IDUtils.FILE_NAME).delete();
		restart();
		awaitAutoLogin(username);
	}

	@Test
	public void aReturningStartAutoLogsInFromPrefsThenFromTheIdsFile() {
		String username = oneKeyPlay();
		// Deleting only the ids file leaves the prefs as the source for the first auto login.
		new File(IDUtils.FILE_PATH + IDUtils.FILE_NAME).delete();
		restart();
		awaitAutoLogin(username);

		IDUtils.setSDcardID(username, LoginManager.getInstance().getUserInfo().getPassword());
		// Writing the account back to the ids file and blanking the private id in prefs forces the
		// second auto login to read the file.
		SharedPreferencesUtils.setStringDate(IDUtils.SHAREP_PRIVATE_ID, "");
		restart();
		awaitAutoLogin(username);
	}

	@Test
	public void autoLoginWaitsThreeSecondsKeepsTheUserAndShowsTheFloatButton() {
		String username = oneKeyPlay();
		assertEquals(View.VISIBLE, floatButton().getVisibility());
		assertNotNull(LoginManager.getInstance().getUserInfo().getMemberid());
		restart();
		// At 2.9 s of main-looper time no login has reached the listener, which shows the auto
		// login waits about three seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertNull(loggedIn());
		awaitAutoLogin(username);
	}

	@Test
	public void switchingAccountOpensTheLoginDialogAndDropsTheLateAnswer() throws Exception {
		oneKeyPlay();
		restart();
		// Two seconds falls inside that wait, so the switch-account button is still on screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		View switchAccount = view(dialogWith("vqs_autologin_cancel_img"), "vqs_autologin_cancel_img");
		assertEquals(View.VISIBLE, switchAccount.getVisibility());
		switchAccount.performClick();
		assertNotNull(dialogWith("vqs_login_login_tv"));
		// no auto login follows at 3 s, nor an answer after it
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		// The real sleep lets a request already in flight finish in the background. The looper is
		// then idled again so that any late answer posted to it would run, and none may log in.
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertNull(loggedIn());
	}

	@Test
	public void theLoginDialogChecksItsFieldsAndThePassword() {
		// Part of a fresh phone number is used as a suffix, so the username is new on the server
		// in every run.
		String username = "user" + newPhone().substring(5);
		LoginFunc.IDRegister(game, username, "secret1");
		await(() -> newest().startsWith(username + "/"));
		Dialog login = loginDialog();
		EditText name = view(login, "vqs_login_username_et"), pw = view(login, "vqs_login_pw_et");
		type(name, "");
		view(login, "vqs_login_login_tv").performClick();
		assertEquals("用户名不能为空!", toast());
		type(name, username);
		type(pw, "");
		view(login, "vqs_login_login_tv").performClick();
		assertEquals("密码不能为空!", toast());

		loginByDialog(username, "wrong1");
		// A wrong password gives a failure carrying the server's code, together with a toast.
		assertEquals("LoginFailure 710219", calls.get(0));
		assertEquals("账号或密码不正确", toast());

		loginByDialog(username, "secret1");
		// The success call carries "p" and digits as the user id, then the username.
		assertTrue(calls.get(0), calls.get(0).matches("LoginSuccess success p\\d+ " + username));
	}

	@Test
	public void thePasswordEyeShowsAndHidesThePassword() {
		Dialog login = loginDialog();
		EditText pw = view(login, "vqs_login_pw_et");
		view(login, "vqs_pw_visible").performClick();
		// The first click switches to the visible-password type, and the second restores text with
		// the password variation.
		assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, pw.getInputType());
		view(login, "vqs_pw_visible").performClick();
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, pw.getInputType());
	}

	@Test
	public void theAccountListFillsTheFieldsLogsInByTheStoredHashAndDeletes() {
		String first = oneKeyPlay();
		String second = "list" + newPhone().substring(5);
		LoginFunc.IDRegister(game, second, "secret2");
		await(() -> newest().startsWith(second + "/"));
		Dialog login = loginDialog();
		ListView list = accountList(login);
		assertEquals(2, list.getAdapter().getCount());

		// The list is newest first, so row 1 holds the one-key account made before the second
		// registration.
		view(list.getAdapter().getView(1, null, list), "vqs_pop_item_content_tv").performClick();
		assertEquals(first, text(view(login, "vqs_login_username_et")));
		// The field only shows a placeholder. The login that follows must use the stored hash, and
		// it still succeeds.
		assertEquals("shadow123", text(view(login, "vqs_login_pw_et")));
		calls.clear();
		view(login, "vqs_login_login_tv").performClick();
		await(() -> loggedIn() != null);
		assertTrue(loggedIn(), loggedIn().endsWith(" " + first));

		// Showing the same login dialog again lets accountList reopen the dropdown on it.
		LoginManager.getInstance().getLoginView().show();
		list = accountList(login);
		String newest = remembered().get(0);
		// Deleting row 0 removes the newest remembered entry and leaves only the other one.
		view(list.getAdapter().getView(0, null, list), "vqs_pop_item_delete_iv").performClick();
		assertEquals(1, remembered().size());
		assertNotEquals(newest, remembered().get(0));
	}

	@Test
	public void oneKeyPlayRegistersARandomAccountToastsItsPasswordAndLogsIn() {
		String username = oneKeyPlay();
		// One-key names are "v3_" followed by seven lowercase letters or digits. The toast carries
		// an eight-character password of the same kind.
		assertTrue(username, username.matches("v3_[0-9a-z]{7}"));
		String toast = toast();
		assertTrue(toast, toast.matches("您的默认密码为:[0-9a-z]{8},请及时修改"));
		// The fixed toast prefix takes eight characters, so characters 8 to 15 are the password,
		// and its md5 is what must be remembered.
		assertEquals(username + "/" + Md5Util.md5(toast.substring(8, 16)), remembered().get(0));
		assertTrue(loggedIn(), loggedIn().matches("LoginSuccess success p\\d+ " + username));
	}

	@Test
	public void oneKeyPlayGivesUpAfterThreeRetriesAndCanBeTriedAgain() {
		View oneKey = view(loginDialog(), "vqs_onekey_play");
		// down makes the server fail every request until the retries give up. The finally block
		// clears it even if the await times out, so later tests are not affected.
		SdkServer.down = true;
		try {
			oneKey.performClick();
			await(() -> ShadowToast.showedToast("试玩失败?再试一次"));
		} finally {
			SdkServer.down = false;
		}
		assertNull(loggedIn());
		// A second click after the failure still logs in, so giving up leaves the button usable.
		oneKey.performClick();
		await(() -> loggedIn() != null);
	}

	@Test
	public void registeringByPhoneNeedsTheAgreementAndTheTextedCode() {
		String phone = newPhone();
		view(loginDialog(), "vqs_login_register_tv").performClick();
		// Switching to the username form and then cancelling lets the re-init below show that the
		// register dialog starts on the phone form again.
		view(dialogWith("vqs_register_register_tv"), "vqs_register_change_username_iv").performClick();
		dialogWith("vqs_register_register_tv").cancel();
		// the game starts again: its register dialog shows the phone form and registers by it
		VqsManager.getInstance().init(game, loginListener, payListener);
		view(loginDialog(), "vqs_login_register_tv").performClick();
		Dialog register = dialogWith("vqs_register_register_tv");
		type(view(register, "vqs_register_phonenumber_et"), phone);
		String code = textedCode(view(register, "vqs_register_getcode_unclicked_img"), phone);
		// Once a code is sent, the countdown view shows the seconds left.
		assertEquals(View.VISIBLE, view(register, "vqs_register_code_time_tv").getVisibility());
		assertTrue(text(view(register, "vqs_register_code_time_tv")).matches("\\d+s"));
		type(view(register, "vqs_phoneregister_phonecode_et"), "000000");
		type(view(register, "vqs_phoneregister_pw_et"), "phone123");
		// The agreement box starts checked: this click unchecks it so the agreement toast appears,
		// and the next click checks it again.
		view(register, "vqs_register_checkbox").performClick();
		view(register, "vqs_register_register_tv").performClick();
		assertEquals("同意注册协议才能注册", toast());
		view(register, "vqs_register_checkbox").performClick();
		view(register, "vqs_register_register_tv").performClick();
		await(() -> "短信验证码错误".equals(toast()));

		type(view(register, "vqs_phoneregister_phonecode_et"), code);
		view(register, "vqs_register_register_tv").performClick();
		// After registering by phone, the login dialog returns with the phone filled in as the
		// username.
		await(() -> dialogWith("vqs_login_login_tv") != null);
		assertEquals(phone + "/" + Md5Util.md5("phone123"), remembered().get(0));
		assertEquals(phone, text(view(loginDialog(), "vqs_login_username_et")));
	}

	@Test
	public void theGetCodeButtonFollowsThePhoneNumberAndCountsDownSixtySeconds() {
		view(loginDialog(), "vqs_login_register_tv").performClick();
		Dialog register = dialogWith("vqs_register_register_tv");
		View getCode = view(register, "vqs_register_getcode_unclicked_img"), waiting = view(register, "vqs_register_getcode_clicked_img");
		// An incomplete number keeps the get-code button hidden and shows the waiting image in its
		// place.
		type(view(register, "vqs_register_phonenumber_et"), "1380");
		assertEquals(View.INVISIBLE, getCode.getVisibility());
		assertEquals(View.VISIBLE, waiting.getVisibility());
		String phone = newPhone();
		type(view(register, "vqs_register_phonenumber_et"), phone);
		assertEquals(View.VISIBLE, getCode.getVisibility());

		textedCode(getCode, phone);
		assertEquals(View.INVISIBLE, getCode.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		// After 30 s the countdown reads about 30. The 29 to 31 range allows for where the timer
		// ticks fall.
		assertTrue(text(view(register, "vqs_register_code_time_tv")).matches("(29|30|31)s"));
		// Another 31 s brings the total past sixty, so the countdown hides and the get-code button
		// returns.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		assertEquals(View.INVISIBLE, view(register, "vqs_register_code_time_tv").getVisibility());
		assertEquals(View.VISIBLE, getCode.getVisibility());
	}

	@Test
	public void registeringByUsernameNeedsTwoEqualPasswordsOfSixAndAFreeName() {
		String username = "name" + newPhone().substring(5);
		view(loginDialog(), "vqs_login_register_tv").performClick();
		Dialog register = dialogWith("vqs_register_register_tv");
		view(register, "vqs_register_change_username_iv").performClick();
		type(view(register, "vqs_usernameregister_username_et"), username);
		// Five-character passwords fail the length check before the two fields are compared.
		type(view(register, "vqs_usernameregister_pw_et"), "12345");
		type(view(register, "vqs_usernameregister_pw_et2"), "12345");
		view(register, "vqs_register_register_tv").performClick();
		assertEquals("密码不能少于6位", toast());
		type(view(register, "vqs_usernameregister_pw_et"), "1234567");
		type(view(register, "vqs_usernameregister_pw_et2"), "123456");
		view(register, "vqs_register_register_tv").performClick();
		assertEquals("两次密码不一致!", toast());

		type(view(register, "vqs_usernameregister_pw_et"), "123456");
		view(register, "vqs_register_register_tv").performClick();
		await(() -> dialogWith("vqs_login_login_tv") != null);
		assertEquals(username + "/" + Md5Util.md5("123456"), remembered().get(0));

		view(loginDialog(), "vqs_login_register_tv").performClick();
		// The old register reference is reused, so the same dialog comes back still on the
		// username form. Registering the same name again is refused by the server.
		type(view(register, "vqs_usernameregister_username_et"), username);
		type(view(register, "vqs_usernameregister_pw_et"), "123456");
		type(view(register, "vqs_usernameregister_pw_et2"), "123456");
		view(register, "vqs_register_register_tv").performClick();
		await(() -> "账号已存在".equals(toast()));
	}

	@Test
	public void theAgreementLinkOpensTheProtocolPage() {
		view(loginDialog(), "vqs_login_register_tv").performClick();
		view(dialogWith("vqs_register_protocol_tv"), "vqs_register_protocol_tv").performClick();
		// started() returns the intent the click launched, which must target the web page with the
		// protocol URL.
		Intent intent = started();
		assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(Constants.PROTOCOL, intent.getStringExtra("url"));
	}
}
