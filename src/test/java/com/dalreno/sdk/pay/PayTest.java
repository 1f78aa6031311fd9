/*
 * Checks the pay flow. Pay needs a login, then opens PayActivity showing the price, the coin
 * balance and the service contacts. Paying by coins, through a plugin or through a web page
 * follows the server's payType. Plugin answers must map onto the pay listener, and the top-up
 * screen is reached from the float button. payType is static on SdkServer, so @After resets it to
 * "0".
 */
package com.dalreno.sdk.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import com.dalreno.sdk.SdkTestCase;
import com.dalreno.sdk.VqsManager;
import com.dalreno.sdk.activity.UserActivity;
import com.dalreno.sdk.login.LoginManager;
import com.heepay.plugin.api.HeepayPlugin;
import com.ipaynow.plugin.api.IpaynowPlugin;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import sdkserver.SdkServer;

public class PayTest extends SdkTestCase {

	@After
	public void payTypeAsBefore() {
		SdkServer.payType = "0";
	}

	/**
	 * Starts an order of 420 and builds PayActivity from the intent Pay started. It waits for the
	 * service text, which appears only once the screen has loaded its data.
	 */
	private PayActivity payScreen() {
		VqsManager.getInstance().Pay("420", "42钻石", "order-1", "custom");
		PayActivity pay = Robolectric.buildActivity(PayActivity.class, started()).setup().get();
		await(() -> text(view(pay, "vqs_pay_activity_service_tv")).contains("客服QQ1"));
		return pay;
	}

	/**
	 * Clears calls first so that lastCall reflects only this payment. It then picks the method and
	 * presses pay.
	 */
	private void pay(Activity activity, String method) {
		calls.clear();
		view(activity, method).performClick();
		view(activity, "vqs_pay_topay_tv").performClick();
	}

	/**
	 * Returns null while no listener call has arrived, which the awaits use as "still waiting".
	 */
	private String lastCall() {
		return calls.isEmpty() ? null : calls.get(calls.size() - 1);
	}

	@Test
	public void payNeedsALoginThenShowsThePriceInYuanAndTheService() {
		VqsManager.getInstance().Pay("600", "60钻石", "order-1", "custom");
		assertEquals("请先登录才能支付", toast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		oneKeyPlay();
		PayActivity pay = payScreen();
		// An amount of 420 is shown as 4.2, that is 420 divided by 100, and the total adds the "元"
		// unit.
		assertEquals("4.2", text(view(pay, "vqs_vqspay_price_tv")));
		assertEquals("4.2元", text(view(pay, "vqs_pay_total_price_tv")) + text(view(pay, "vqs_pay_total_coin_tv")));
		assertEquals("平台币余额:0", text(view(pay, "vqs_vqspay_coin_tv")));
		assertTrue(text(view(pay, "vqs_pay_activity_service_tv")).contains("客服QQ1：800001   客服QQ2：800002 \n24小时热线: 4000000000"));
	}

	@Test
	public void coinsPayWhenThereAreEnough() {
		String username = oneKeyPlay();
		PayActivity pay = payScreen();
		pay(pay, "vqs_vqspay_456_tv");
		// Choosing coins shows the total as 420.0 coins, one coin for each unit of the order
		// amount.
		assertEquals("420.0平台币", text(view(pay, "vqs_pay_total_price_tv")) + text(view(pay, "vqs_pay_total_coin_tv")));
		await(() -> "平台币不足".equals(toast()));
		assertTrue(calls.isEmpty());

		// With 1000 coins credited the same payment succeeds, the screen closes and the balance
		// drops to 1000 − 420 = 580.
		server.credit(username, 1000);
		pay(pay, "vqs_vqspay_456_tv");
		await(() -> !calls.isEmpty());
		assertEquals("PaySuccess 平台币success", lastCall());
		assertTrue(pay.isFinishing());
		await(() -> "580".equals(LoginManager.getInstance().getUserInfo().getUsercoin()));
		assertEquals("平台币余额:580", text(view(payScreen(), "vqs_vqspay_coin_tv")));
	}

	@Test
	public void theOrderGoesToThePluginThatPayTypeDecidesWhichAnswersUnpaid() {
		oneKeyPlay();
		PayActivity pay = payScreen();
		pay(pay, "vqs_vqspay_ali_tv");
		await(() -> lastCall() != null);
		assertEquals("PayCancel cancel", lastCall());
		// Each order string carries an O-prefixed order number, the amount 420 and a channel type.
		// The type follows the button: 12 for the ali button, 13 for the wechat button on the
		// other plugin, and 25 for the qq button.
		assertTrue(IpaynowPlugin.lastOrder, IpaynowPlugin.lastOrder.matches("mhtOrderNo=O\\d+&mhtOrderAmt=420&payChannelType=12"));

		pay(pay, "vqs_vqspay_wechat_tv");
		await(() -> lastCall() != null);
		assertEquals("PayCancel cancel", lastCall());
		assertTrue(HeepayPlugin.lastOrder, HeepayPlugin.lastOrder.endsWith("payChannelType=13"));

		pay(pay, "vqs_vqspay_qq_tv");
		await(() -> lastCall() != null);
		assertEquals("PayCancel cancel", lastCall());
		assertTrue(IpaynowPlugin.lastOrder, IpaynowPlugin.lastOrder.endsWith("payChannelType=25"));
	}

	@Test
	public void webPayOpensTheOrderPageAndQQIsNotOfferedUnder22() {
		// With payType "12" the ali button opens the order page in a viewer through ACTION_VIEW
		// instead of calling a plugin.
		SdkServer.payType = "12";
		oneKeyPlay();
		pay(payScreen(), "vqs_vqspay_ali_tv");
		await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent web = started();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertTrue(web.getDataString(), web.getDataString().startsWith(server.url + "webpay?order=O"));

		SdkServer.payType = "22";
		// The restart reloads the new payType. Under "22" the qq button is refused with a toast,
		// while wechat goes to the web order page.
		restart();
		await(() -> loggedIn() != null);
		PayActivity pay = payScreen();
		pay(pay, "vqs_vqspay_qq_tv");
		assertEquals("暂不支持", toast());
		pay(pay, "vqs_vqspay_wechat_tv");
		await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		assertTrue(started().getDataString().startsWith(server.url + "webpay?order=O"));
	}

	/**
	 * Builds a result intent from key/value pairs, so extras must come in pairs, and feeds it
	 * straight to onActivityResult. It returns the first listener call, plus " finished" if the
	 * screen closed, or "none" if no call came.
	 */
	private String answer(Activity activity, int resultCode, String... extras) {
		Intent data = new Intent();
		for (int i = 0; i < extras.length; i += 2) {
			data.putExtra(extras[i], extras[i + 1]);
		}
		calls.clear();
		if (activity instanceof PayActivity) {
			((PayActivity) activity).onActivityResult(0, resultCode, data);
		} else {
			((PayVqsActivity) activity).onActivityResult(0, resultCode, data);
		}
		return calls.isEmpty() ? "none" : calls.get(0) + (activity.isFinishing() ? " finished" : "");
	}

	@Test
	public void eachPluginAnswerReachesThePayListener() {
		for (Class<? extends Activity> screen : java.util.Arrays.asList(PayActivity.class, PayVqsActivity.class)) {
			Intent intent = new Intent().putExtra("money", "600");
			// Each answer gets a fresh screen, because a success finishes the one it is given.
			java.util.function.Supplier<Activity> open = () -> Robolectric.buildActivity(screen, intent).setup().get();
			int heepay = HeepayPlugin.RESULT_CODE;
			// Under the plugin's result code, respCode 01 means success, 00 cancel and -1 failure.
			// A respMessage is read by its resultStatus: 9000 success, 8000 cancel, 4000 failure.
			assertEquals("PaySuccess success finished", answer(open.get(), heepay, "respCode", "01"));
			assertEquals("PayCancel cancel", answer(open.get(), heepay, "respCode", "00"));
			assertEquals("PayFailure failure", answer(open.get(), heepay, "respCode", "-1"));
			assertEquals("PaySuccess success finished", answer(open.get(), heepay, "respMessage", "resultStatus={9000};result={ok};memo={}"));
			assertEquals("PayCancel cancel", answer(open.get(), heepay, "respMessage", "resultStatus={8000};result={};memo={}"));
			assertEquals("PayFailure failure", answer(open.get(), heepay, "respMessage", "resultStatus={4000};result={};memo={failed}"));

			// Under RESULT_OK the same field reads differently: 00 means success, 02 cancel, and
			// 01 or 03 failure. Only a success finishes the screen.
			assertEquals("PaySuccess success finished", answer(open.get(), Activity.RESULT_OK, "respCode", "00"));
			assertEquals("PayCancel cancel", answer(open.get(), Activity.RESULT_OK, "respCode", "02"));
			assertEquals("PayFailure failure", answer(open.get(), Activity.RESULT_OK, "respCode", "01"));
			assertEquals("PayFailure failure", answer(open.get(), Activity.RESULT_OK, "respCode", "03"));
		}
	}

	@Test
	public void aTopUpTakesAGridAmountOrTypedCoinsAndSendsTheOrderAsATopUp() {
		oneKeyPlay();
		floatButton().performClick();
		Activity user = Robolectric.buildActivity(UserActivity.class, started()).setup().get();
		view(user, "vqs_user_topay").performClick();
		PayVqsActivity topUp = Robolectric.buildActivity(PayVqsActivity.class, started()).setup().get();
		GridView grid = (GridView) view(topUp, "pay_kinds_gridview");
		// Grid item 2 fills in 5000 coins priced at 50.0. Typing 420 coins instead reprices the
		// order to 4.2, again dividing by 100.
		grid.getAdapter().getView(2, null, grid).performClick();
		assertEquals("50.0", text(view(topUp, "vqs_pay_total_price_tv")));
		assertEquals("5000", text(view(topUp, "vqs_vqspay_set_et")));

		type(view(topUp, "vqs_vqspay_set_et"), "420");
		assertEquals("4.2", text(view(topUp, "vqs_pay_total_price_tv")));
		pay(topUp, "vqs_vqspay_ali_tv");
		await(() -> lastCall() != null);
		assertEquals("PayCancel cancel", lastCall());
		assertTrue(IpaynowPlugin.lastOrder, IpaynowPlugin.lastOrder.contains("&mhtOrderAmt=420&payChannelType=12"));
		// A cancelled plugin answer leaves the top-up screen open so the user can try again.
		assertFalse(topUp.isFinishing());
	}
}
