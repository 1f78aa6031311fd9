/*
 * Exercises the user centre and the screens it opens, against an SdkServer. A player logs in by
 * one-key play or with a phone account, then taps the float button. Each screen the SDK starts is
 * rebuilt from the recorded intent by open, since Robolectric only records started activities.
 * Lists and texts load asynchronously, so every check on server data waits with await. Tests end
 * by checking what the SDK stores: toasts, LoginManager's user info, preferences and the ids file.
 */
package com.dalreno.sdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dalreno.sdk.Constants;
import com.dalreno.sdk.SdkTestCase;
import com.dalreno.sdk.VqsManager;
import com.dalreno.sdk.http.HttpManger;
import com.dalreno.sdk.login.LoginFunc;
import com.dalreno.sdk.login.LoginManager;
import com.dalreno.sdk.pay.PayActivity;
import com.dalreno.sdk.utils.IDUtils;
import com.dalreno.sdk.utils.Md5Util;
import com.dalreno.sdk.utils.SharedPreferencesUtils;

import java.net.URL;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import sdkserver.SdkServer;

public class UserCentreTest extends SdkTestCase {

	/**
	 * Fails at once if the next started activity is not the expected screen, then builds it with
	 * that intent and its extras.
	 */
	private static <T extends Activity> T open(Class<T> screen) {
		Intent intent = started();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** the float button's user centre, once its coins have come */
	private UserActivity userCentre() {
		floatButton().performClick();
		UserActivity user = open(UserActivity.class);
		// The coin text fills once the server's user data has arrived, so the other fields can be
		// read after this.
		await(() -> !text(view(user, "vqs_user_coin_tv")).isEmpty());
		return user;
	}

	/**
	 * Counts the adapter's items, which reflects the loaded data even for rows never laid out.
	 */
	private static int rows(Activity activity, String list) {
		return ((ListView) view(activity, list)).getAdapter().getCount();
	}

	/** a phone-registered account, logged in */
	private String phoneUser() {
		// The password "phone123" matters later: the password-change and phone-unbind tests log in
		// with it or compare against its hash.
		String phone = newPhone();
		registerByPhone(phone, "phone123");
		loginByDialog(phone, "phone123");
		return phone;
	}

	/** types the code the stand-in texts to the phone of that screen */
	private void getCode(Activity screen, String button, String phone, String codeField) {
		type(view(screen, codeField), textedCode(view(screen, button), phone));
	}

	@Test
	public void theUserCentreShowsAccountCoinsBindingAndRealName() throws Exception {
		String username = oneKeyPlay();
		// Credited before the user centre opens, so its first load already shows 300.
		server.credit(username, 300);
		UserActivity user = userCentre();
		assertEquals("账号 : " + username, text(view(user, "vqs_user_userid_tv")));
		assertEquals("300", text(view(user, "vqs_user_coin_tv")));
		// A one-key account starts with no phone bound and is not verified until the page below is
		// fetched.
		assertEquals("未绑定", text(view(user, "vqs_useractivity_bind_tv")));
		await(() -> text(view(user, "vqs_useractivity_authentication_tv")).equals("未认证"));

		view(user, "vqs_useractivity_authentication_rl").performClick();
		Intent page = started();
		String memberid = LoginManager.getInstance().getUserInfo().getMemberid();
		assertEquals(WebViewActivity2.class.getName(), page.getComponent().getClassName());
		// The verification link carries m = member id and t = md5(memberid + "456"). Fetching it
		// directly is what the next user centre shows as "已认证".
		assertEquals(Constants.CHECK_REAL_WEB + "m=" + memberid + "&t=" + Md5Util.md5(memberid + "456"), page.getStringExtra("url"));
		new URL(page.getStringExtra("url")).openStream().close();
		UserActivity again = userCentre();
		await(() -> text(view(again, "vqs_useractivity_authentication_tv")).equals("已认证"));

		String phone = phoneUser();
		UserActivity bound = userCentre();
		assertEquals("解绑", text(view(bound, "vqs_useractivity_bind_tv")));
		// The phone is masked to its first three and last four digits: "13812345678" shows as
		// "138****5678".
		assertEquals(phone.substring(0, 3) + "****" + phone.substring(7), text(view(bound, "vqs_useractivity_phonenumber")));
	}

	@Test
	public void messagesOpenTheirPageOrShowTheEmptyImage() throws Exception {
		oneKeyPlay();
		view(userCentre(), "vqs_useractivity_mymsg_tv").performClick();
		MyMsgActivity messages = open(MyMsgActivity.class);
		// One message arrives, and tapping it opens WebViewActivity with that message's url and
		// title extras.
		await(() -> rows(messages, "vqs_mymsg_activity_listview") == 1);
		ListView list = (ListView) view(messages, "vqs_mymsg_activity_listview");
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent page = started();
		assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
		assertEquals(server.url + "notice", page.getStringExtra("url"));
		assertEquals("欢迎来到游戏", page.getStringExtra("title"));

		// SdkServer.messages is static and outlives this test, so it is copied, emptied for the
		// empty-state check and restored in finally even if that check fails.
		List<JSONObject> saved = new java.util.ArrayList<>(SdkServer.messages);
		SdkServer.messages.clear();
		try {
			// Built directly rather than through the user centre; it loads from the emptied list
			// and must show the no-item image.
			MyMsgActivity none = Robolectric.buildActivity(MyMsgActivity.class).setup().get();
			await(() -> view(none, "vqs_mymsg_activity_nonitem").getVisibility() == View.VISIBLE);
		} finally {
			SdkServer.messages.addAll(saved);
		}
	}

	@Test
	public void changingThePasswordNeedsABoundPhoneAndTheOldPassword() {
		oneKeyPlay();
		view(userCentre(), "vqs_useractivity_changepw_tv").performClick();
		// A one-key account has no phone, so the change is refused with a toast and the bind
		// screen opens instead.
		assertEquals("请先绑定手机才能修改密码", toast());
		open(BindActivity.class);

		String phone = phoneUser();
		view(userCentre(), "vqs_useractivity_changepw_tv").performClick();
		ChangePWActivity change = open(ChangePWActivity.class);
		type(view(change, "vqs_changepw_activity_oldpw_et"), "wrong12");
		type(view(change, "vqs_changepw_activity_pw1_et"), "newpw12");
		type(view(change, "vqs_changepw_activity_pw2_et"), "newpw13");
		view(change, "vqs_changepw_activity_change_tv").performClick();
		// Local checks come first, in order: the two new passwords must match, then be at least 6
		// characters ("new12" has 5). Only then is the server asked, and it rejects the wrong old
		// password.
		assertEquals("两次密码不一致", toast());
		type(view(change, "vqs_changepw_activity_pw1_et"), "new12");
		type(view(change, "vqs_changepw_activity_pw2_et"), "new12");
		view(change, "vqs_changepw_activity_change_tv").performClick();
		assertEquals("密码不能少于6位", toast());
		type(view(change, "vqs_changepw_activity_pw1_et"), "newpw12");
		type(view(change, "vqs_changepw_activity_pw2_et"), "newpw12");
		view(change, "vqs_changepw_activity_change_tv").performClick();
		await(() -> "旧密码错误".equals(toast()));

		type(view(change, "vqs_changepw_activity_oldpw_et"), "phone123");
		view(change, "vqs_changepw_activity_change_tv").performClick();
		await(() -> "修改成功".equals(toast()));
		String hash = Md5Util.md5("newpw12");
		// After the change three stores must agree on the new hash: the logged-in user info, the
		// preference under SHAREP_PRIVATE_ID (phone + PRIVATE_DELIMITER + hash), and the newest
		// ids-file entry.
		assertEquals(hash, LoginManager.getInstance().getUserInfo().getPassword());
		assertEquals(phone + IDUtils.PRIVATE_DELIMITER + hash, SharedPreferencesUtils.getStringDate(IDUtils.SHAREP_PRIVATE_ID));
		assertEquals(phone + "/" + hash, remembered().get(0));
	}

	@Test
	public void consumeRecordsFilterByTypeAndTime() {
		oneKeyPlay();
		// The amount "600" appears as 6.0 in the record list below.
		VqsManager.getInstance().Pay("600", "60钻石", "order-1", "custom");
		PayActivity pay = open(PayActivity.class);
		// Paying with no method chosen ends in PayCancel "cancel", yet the order still shows up as
		// one record.
		view(pay, "vqs_pay_topay_tv").performClick();
		await(() -> calls.contains("PayCancel cancel"));

		view(userCentre(), "vqs_useractivity_consume_tv").performClick();
		ConsumeActivity consume = open(ConsumeActivity.class);
		await(() -> rows(consume, "vqs_consume_activity_listview") == 1);
		// The default filter is all records of the last week.
		assertEquals("最近一周的全部记录", text(view(consume, "vqs_consume_activity_title_tv")));
		ListView list = (ListView) view(consume, "vqs_consume_activity_listview");
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("60钻石 6.0", text(view(row, "vqs_consume_item_title")) + " " + text(view(row, "vqs_consume_item_rmb")));

		view(consume, "vqs_consume_activity_choose_iv").performClick();
		view(consume, "vqs_consume_choose_type_pay_tv").performClick();
		// The title changes at once on each choice while the list reloads asynchronously. The
		// week's recharge list is empty, and consume plus month finds the order again.
		view(consume, "vqs_consume_choose_time_week_tv").performClick();
		assertEquals("最近一周的充值记录", text(view(consume, "vqs_consume_activity_title_tv")));
		await(() -> view(consume, "vqs_consume_activity_nonitem").getVisibility() == View.VISIBLE);
		assertEquals(0, rows(consume, "vqs_consume_activity_listview"));

		view(consume, "vqs_consume_choose_type_consume_tv").performClick();
		view(consume, "vqs_consume_choose_time_month_tv").performClick();
		assertEquals("近一个月的消费记录", text(view(consume, "vqs_consume_activity_title_tv")));
		await(() -> rows(consume, "vqs_consume_activity_listview") == 1);
	}

	@Test
	public void giftsSkipTheSoldOutHandOutACodeAndCopyIt() throws Exception {
		oneKeyPlay();
		view(userCentre(), "vqs_useractivity_mygift_tv").performClick();
		MygiftActivity gifts = open(MygiftActivity.class);
		// Two gifts arrive, the first titled "新手礼包". ImageUtils fetches its icon on its own
		// thread, and the server's image is 48 pixels wide.
		await(() -> rows(gifts, "vqs_mygift_activity_listview") == 2);
		ListView list = (ListView) view(gifts, "vqs_mygift_activity_listview");
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("新手礼包", text(view(row, "vqs_gift_item_title")));
		ImageView icon = (ImageView) view(row, "vqs_gift_item_icon");
		await(() -> icon.getDrawable() instanceof BitmapDrawable);
		assertEquals(48, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
		String remain = text(view(row, "vqs_gift_item_count"));

		// Half the first row's bottom edge gives a y inside that row.
		int middle = list.getChildAt(0).getBottom() / 2;
		view(row, "vqs_gift_getgift").performClick();
		// Polls real time, up to 2000 × 5 ms, until the SDK's reply (message what 1) waits on the
		// main handler. The looper is not run, so the reply stays queued.
		for (int i = 0; i < 2000 && !HttpManger.getInstance().handler.hasMessages(1); i++) {
			Thread.sleep(5);
		}
		// the code comes and the list reloads; the server holds the reload while a row is tapped
		synchronized (server) {
			// Running the looper here delivers the queued reply, so the code dialog shows. The
			// ACTION_DOWN at x 10 and the tap-timeout idle then leave the first row pressed while
			// the lock is held.
			await(() -> text(view(dialogWith("vqs_gift_dialog_code_tv"), "vqs_gift_dialog_code_tv")).startsWith("激活码 : G1-"));
			list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, middle, 0));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout()));
		}
		// The prefix "激活码 : " is six characters, so substring(6) leaves the bare code starting
		// "G1-".
		String code = text(view(dialogWith("vqs_gift_dialog_code_tv"), "vqs_gift_dialog_code_tv")).substring(6);
		// After the reload the first row shows its look button and a count one lower: "10" would
		// become "9".
		await(() -> rows(gifts, "vqs_mygift_activity_listview") == 2
				&& View.VISIBLE == view(list.getAdapter().getView(0, null, list), "vqs_gift_lookgift").getVisibility());
		assertEquals(String.valueOf(Integer.parseInt(remain) - 1), text(view(list.getAdapter().getView(0, null, list), "vqs_gift_item_count")));

		view(dialogWith("vqs_gift_dialog_copy_tv"), "vqs_gift_dialog_copy_tv").performClick();
		assertEquals("复制成功", toast());
		ClipboardManager clipboard = (ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE);
		// The copy button puts exactly that code on the clipboard.
		assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void openServerListsSwitchBetweenTodayAndTomorrowAndRecycledRowsShowTheirOwnData() {
		oneKeyPlay();
		view(userCentre(), "vqs_useractivity_openmsg_tv").performClick();
		OpenMsgActivity open = open(OpenMsgActivity.class);
		// Both lists load together, two entries today and one tomorrow. The tabs switch visibility
		// with INVISIBLE, not GONE.
		await(() -> rows(open, "vqs_openmsg_today_listview") == 2 && rows(open, "vqs_openmsg_tom_listview") == 1);
		view(open, "vqs_openmsg_tom_iv").performClick();
		assertEquals(View.VISIBLE, view(open, "vqs_openmsg_tom_listview").getVisibility());
		assertEquals(View.INVISIBLE, view(open, "vqs_openmsg_today_listview").getVisibility());
		view(open, "vqs_openmsg_today_iv").performClick();
		assertEquals(View.VISIBLE, view(open, "vqs_openmsg_today_listview").getVisibility());
		assertEquals(View.INVISIBLE, view(open, "vqs_openmsg_tom_listview").getVisibility());

		ListView today = (ListView) view(open, "vqs_openmsg_today_listview");
		ListAdapter adapter = today.getAdapter();
		View first = adapter.getView(0, null, today);
		View second = adapter.getView(1, null, today);
		String firstInfo = text(view(first, "vqs_openmsg_item_info")), secondInfo = text(view(second, "vqs_openmsg_item_info"));
		// Row text is the server name, two spaces, then its number.
		assertEquals("双线1服  S1", firstInfo);
		// Each row is handed back as the other's convertView, so getView must rebind every field
		// rather than keep the old text.
		adapter.getView(1, first, today);
		adapter.getView(0, second, today);
		assertEquals(secondInfo, text(view(first, "vqs_openmsg_item_info")));
		assertEquals(firstInfo, text(view(second, "vqs_openmsg_item_info")));
		((ListView) view(open, "vqs_openmsg_tom_listview")).getAdapter().getView(0, first, today);
		// Even a row made by the today adapter, passed to the tomorrow adapter, shows tomorrow's
		// only entry.
		assertEquals("双线3服  S3", text(view(first, "vqs_openmsg_item_info")));
	}

	@Test
	public void customerServiceDialsAndOpensQQ() {
		oneKeyPlay();
		view(userCentre(), "vqs_useractivity_userservice_tv").performClick();
		UserServiceActivity service = open(UserServiceActivity.class);
		// The numbers come from the server, so the text is awaited. The phone row dials with
		// ACTION_DIAL, and the second chat row's link ends in uin=800002.
		await(() -> text(view(service, "vqs_userserver_phone")).equals("24小时热线 : 4000000000"));
		assertEquals("客服QQ1 : 800001", text(view(service, "vqs_userserver_qq1")));
		assertEquals("客服QQ2 : 800002", text(view(service, "vqs_userserver_qq2")));
		view(service, "vqs_userserver_phone").performClick();
		Intent dial = started();
		assertEquals(Intent.ACTION_DIAL + " tel:4000000000", dial.getAction() + " " + dial.getDataString());
		view(service, "vqs_userserver_qq2").performClick();
		assertTrue(started().getDataString().endsWith("uin=800002"));
	}

	@Test
	public void anAccountBindsAPhoneAndUnbindsIt() {
		// The name is "bind" plus the last six digits of a fresh phone: "13812345678" gives
		// "bind345678", so it is new on each run.
		String username = "bind" + newPhone().substring(5);
		// Registered straight through LoginFunc and awaited in the ids file, so the login dialog
		// can then log in with it.
		LoginFunc.IDRegister(game, username, "secret1");
		await(() -> newest().startsWith(username + "/"));
		loginByDialog(username, "secret1");
		view(userCentre(), "vqs_useractivity_bind_ll").performClick();
		BindActivity bind = open(BindActivity.class);
		// An account that already has a username gets a bind screen with the username row hidden.
		assertEquals(View.GONE, view(bind, "vqs_bind_activity_username_ll").getVisibility());
		String phone = newPhone();
		type(view(bind, "vqs_bind_activity_phonenumber_et"), phone);
		getCode(bind, "vqs_bind_activity_getcode_unclicked_iv", phone, "vqs_bind_activity_code_et");
		type(view(bind, "vqs_bind_activity_password_et"), "12345");
		view(bind, "vqs_bind_activity_bind_tv").performClick();
		// The 6-character rule is checked locally, before any request.
		assertEquals("密码不能少于6位", toast());
		type(view(bind, "vqs_bind_activity_password_et"), "secret2");
		view(bind, "vqs_bind_activity_bind_tv").performClick();
		await(() -> "绑定成功".equals(toast()));
		assertTrue(bind.isFinishing());
		// Binding also sets the account's password, so the ids file now holds the hash of
		// "secret2".
		assertEquals(username + "/" + Md5Util.md5("secret2"), remembered().get(0));

		UserActivity user = userCentre();
		assertEquals("解绑", text(view(user, "vqs_useractivity_bind_tv")));
		view(user, "vqs_useractivity_bind_ll").performClick();
		UnbindActivity unbind = open(UnbindActivity.class);
		getCode(unbind, "vqs_unbind_activity_getcode_unclicked_iv", phone, "vqs_unbind_activity_code_et");
		view(unbind, "vqs_unbind_activity_unbind_tv").performClick();
		await(() -> "解绑成功".equals(toast()));
		// Unbinding sets isbind to "0" in the logged-in user info, and a fresh user centre shows
		// "未绑定".
		assertEquals("0", LoginManager.getInstance().getUserInfo().getIsbind());
		assertEquals("未绑定", text(view(userCentre(), "vqs_useractivity_bind_tv")));
	}

	@Test
	public void aPhoneAccountUnbindsByTakingAUsernameThatIsRemembered() {
		String phone = phoneUser();
		view(userCentre(), "vqs_useractivity_bind_ll").performClick();
		// A phone-registered account gets UnbindActivity2, whose username field becomes the
		// account's name after unbinding.
		UnbindActivity2 unbind = open(UnbindActivity2.class);
		getCode(unbind, "vqs_unbind2_activity_getcode_unclicked_iv", phone, "vqs_unbind2_activity_code_et");
		view(unbind, "vqs_unbind2_activity_unbind_tv").performClick();
		// A valid code is not enough; an empty username is refused locally.
		assertEquals("用户名不能为空", toast());
		String username = "free" + phone.substring(5);
		type(view(unbind, "vqs_unbind2_activity_username_et"), username);
		view(unbind, "vqs_unbind2_activity_unbind_tv").performClick();
		await(() -> "解绑成功".equals(toast()));
		// The account now goes by the new username. Its remembered entry keeps the "phone123"
		// hash, and no remembered entry mentions the phone.
		assertEquals(username, LoginManager.getInstance().getUserInfo().getUsername());
		assertEquals(username + "/" + Md5Util.md5("phone123"), remembered().get(0));
		assertTrue(remembered().toString(), !remembered().toString().contains(phone));
		loginByDialog(username, "phone123");
		// calls was cleared by loginByDialog, so entry 0 is this login. Ending with the username
		// means it was signed, since an unsigned success would end with " unsigned".
		assertTrue(calls.get(0), calls.get(0).endsWith(" " + username));
	}
}
