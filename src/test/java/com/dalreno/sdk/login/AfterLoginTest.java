/*
 * Exercises what follows a login: resetting a forgotten password with the bound phone, the notice
 * dialog and how often it returns, the daily bind-phone prompt for unbound accounts, and binding a
 * phone to a one-key account under a new username. Tests drive the dialogs through the SdkTestCase
 * helpers and change the static noticeUrl and noticeRate of SdkServer. The @After method puts
 * these back so every test starts with the default notice.
 */
package com.dalreno.sdk.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;

import com.dalreno.sdk.SdkTestCase;
import com.dalreno.sdk.activity.ForgetPWActivity;
import com.dalreno.sdk.utils.IDUtils;
import com.dalreno.sdk.utils.Md5Util;
import com.dalreno.sdk.utils.SharedPreferencesUtils;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import sdkserver.SdkServer;

public class AfterLoginTest extends SdkTestCase {

	/**
	 * Any test may blank the notice URL or change its rate, and both are static, so they are
	 * restored after each test.
	 */
	@After
	public void noticeAsBefore() {
		SdkServer.noticeUrl = server.url + "notice";
		SdkServer.noticeRate = "1";
	}

	@Test
	public void aForgottenPasswordIsResetByTheBoundPhoneAndRemembered() {
		String phone = newPhone();
		registerByPhone(phone, "oldpass1");
		view(loginDialog(), "vqs_login_forgetpw_tv").performClick();
		// The activity is built from the intent the click started, so it receives the same extras
		// the SDK passed.
		Activity forget = Robolectric.buildActivity(ForgetPWActivity.class, started()).setup().get();
		// The service QQ text appears only once the activity has loaded its data, so the test
		// waits for it before typing.
		await(() -> text(view(forget, "vqs_forgetpw_activity_qq_tv")).equals("客服QQ : 800001"));

		type(view(forget, "vqs_forgetpw_activity_phonenumber_et"), phone);
		// textedCode presses the get-code button and returns the code the server sent to this
		// phone. A wrong code is tried first to see the error toast.
		String code = textedCode(view(forget, "vqs_forgetpw_activity_getcode_unclicked_iv"), phone);
		type(view(forget, "vqs_forgetpw_activity_code_et"), "000000");
		type(view(forget, "vqs_forgetpw_activity_newpw_et"), "newpass1");
		view(forget, "vqs_forgetpw_activity_change_tv").performClick();
		await(() -> "短信验证码错误".equals(toast()));

		type(view(forget, "vqs_forgetpw_activity_code_et"), code);
		view(forget, "vqs_forgetpw_activity_change_tv").performClick();
		await(() -> "修改成功".equals(toast()));
		assertTrue(forget.isFinishing());
		// Remembered entries take the form name/md5(password), newest first, so the reset must
		// replace the stored hash with the new one.
		assertEquals(phone + "/" + Md5Util.md5("newpass1"), remembered().get(0));
		// The login dialog fills its password field with a fixed placeholder rather than the
		// stored hash.
		assertEquals("shadow123", text(view(loginDialog(), "vqs_login_pw_et")));
		// A restart then auto-logs in with the new password, showing that the new credentials work
		// on the server.
		restart();
		await(() -> loggedIn() != null);
		assertTrue(loggedIn(), loggedIn().endsWith(" " + phone));
	}

	@Test
	public void theNoticeShowsOnceADayWhenItsRateIs1AndEachLoginElse() {
		oneKeyPlay();
		Dialog notice = dialogWith("vqs_notice_webview");
		assertEquals(SdkServer.noticeUrl, shadowOf((WebView) view(notice, "vqs_notice_webview")).getLastLoadedUrl());
		view(notice, "vqs_notice_back_img").performClick();
		assertFalse(notice.isShowing());

		restart();
		await(() -> loggedIn() != null);
		assertNull(dialogWith("vqs_notice_webview"));

		SdkServer.noticeRate = "0";
		restart();
		await(() -> loggedIn() != null);
		assertNotNull(dialogWith("vqs_notice_webview"));
	}

	@Test
	public void anUnboundAccountIsAskedToBindAPhoneOnceADay() {
		// A blank notice URL keeps the notice away, so the bind prompt is the only dialog left to
		// find.
		SdkServer.noticeUrl = "";
		oneKeyPlay();
		view(dialogWith("vqs_bindnotice_back_tv"), "vqs_bindnotice_back_tv").performClick();
		assertNull(dialogWith("vqs_bindnotice_back_tv"));

		restart();
		await(() -> loggedIn() != null);
		assertNull(dialogWith("vqs_bindnotice_back_tv"));

		// Setting the stored prompt time back 25 hours puts it past the one-day limit, so the next
		// restart prompts again.
		SharedPreferencesUtils.setStringDate("BIND_NOTICE", String.valueOf(System.currentTimeMillis() - 25 * 60 * 60 * 1000L));
		restart();
		await(() -> dialogWith("vqs_bindnotice_back_tv") != null);
	}

	@Test
	public void aOneKeyAccountBindsAPhoneWithAFreeNewUsernameThatItsOldNameMigratesTo() {
		SdkServer.noticeUrl = "";
		// Registering this name first lets the bind form later report it as taken.
		String taken = "taken" + newPhone().substring(6);
		LoginFunc.IDRegister(game, taken, "secret1");
		await(() -> newest().startsWith(taken + "/"));
		String oldName = oneKeyPlay();
		// another account this device remembers, whose name ends with the one-key name
		IDUtils.setSDcardID("my" + oldName, Md5Util.md5("secret1"));
		view(dialogWith("vqs_bindnotice_bind_tv"), "vqs_bindnotice_bind_tv").performClick();
		Dialog bind = dialogWith("vqs_bind_bind_tv");
		// One-key accounts get a username field in the bind dialog so they can pick a new name.
		assertEquals(View.VISIBLE, view(bind, "vqs_bind_layout_username_ll").getVisibility());

		type(view(bind, "vqs_bind_layout_username_et"), taken);
		await(() -> text(view(bind, "vqs_bind_layout_username_userable_tv")).equals("不可用"));
		String phone = newPhone(), newName = "new" + phone.substring(5);
		type(view(bind, "vqs_bind_phonenumber_et"), phone);
		type(view(bind, "vqs_bind_code_et"), "000000");
		type(view(bind, "vqs_bind_pw_et"), "bindpw1");
		view(bind, "vqs_bind_bind_tv").performClick();
		// A name already marked as taken is refused at once by a toast, before any code check.
		assertEquals("账号不可用,请更换账号", toast());

		type(view(bind, "vqs_bind_layout_username_et"), newName);
		await(() -> text(view(bind, "vqs_bind_layout_username_userable_tv")).equals("可用"));
		String code = textedCode(view(bind, "vqs_bind_getcode_unclicked_img"), phone);
		view(bind, "vqs_bind_bind_tv").performClick();
		await(() -> "短信验证码错误".equals(toast()));

		type(view(bind, "vqs_bind_code_et"), code);
		view(bind, "vqs_bind_bind_tv").performClick();
		await(() -> "绑定成功".equals(toast()));
		assertFalse(bind.isShowing());
		// The one-key entry becomes the new name with the bind password's hash. The entry whose
		// name merely ends with the one-key name keeps its own name and hash, and the taken
		// account is left as it was.
		assertEquals(Arrays.asList(newName + "/" + Md5Util.md5("bindpw1"), "my" + oldName + "/" + Md5Util.md5("secret1"),
				taken + "/" + Md5Util.md5("secret1")), remembered());
		assertEquals("1", LoginManager.getInstance().getUserInfo().getIsbind());

		// Logging in with the old one-key name and the bind password still succeeds, and the user
		// is now reported under the new name.
		loginByDialog(oldName, "bindpw1");
		assertTrue(calls.get(0), calls.get(0).endsWith(" " + newName));
	}
}
