/*
 * Plays the demo game end to end under Robolectric against an SdkServer, and asserts nothing. It
 * points the login and pay endpoints at that server and gives the app the meta-data that init
 * reads. It then builds DemoGameActivity, whose onCreate logs in, and taps through the login
 * dialogs. Finally it buys, builds the pay screen from the recorded intent and pays.
 */
package com.dalreno.demo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.dalreno.sdk.hybrid.HybridHttp;
import com.dalreno.sdk.pay.PayActivity;
import com.dalreno.sdk.utils.ViewUtils;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import sdkserver.SdkServer;

/**
 * Runs the demo game under Robolectric against the server stand-in, as a first-time player:
 * the login dialog, one-key play, then a purchase paid by Alipay (the plugin stand-in cancels).
 */
@RunWith(RobolectricTestRunner.class)
public class DemoRun {

	@Test
	public void play() throws Exception {
		SdkServer server = SdkServer.start();
		// The endpoints must be set before setup() below, because onCreate already calls login().
		HybridHttp.INTERFACE_LOGIN = server.url + "channel/login";
		HybridHttp.INTERFACE_PAY = server.url + "channel/pay";
		// the game's manifest meta-data
		PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
		// The meta-data has to exist before the activity is built, since init reads it during
		// onCreate.
		info.applicationInfo.metaData = new Bundle();
		info.applicationInfo.metaData.putString("VQS_GAMEID", "1001");
		info.applicationInfo.metaData.putString("VQS_CHANNEL", "demo");

		ActivityController<DemoGameActivity> game = Robolectric.buildActivity(DemoGameActivity.class).setup();
		View onekey = waitFor("vqs_onekey_play");
		System.out.println("player: the login dialog shows; taps 一键试玩");
		onekey.performClick();
		View noticeBack = waitFor("vqs_notice_back_img");
		System.out.println("player: closes the notice, and leaves binding a phone for later");
		noticeBack.performClick();
		waitFor("vqs_bindnotice_back_tv").performClick();
		System.out.println("player: buys 60钻石 for 6 yuan, pays by Alipay");
		game.get().buy();
		// Robolectric records a started activity instead of running it, so the pay screen is built
		// here from that intent and its extras.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Activity pay = Robolectric.buildActivity(PayActivity.class, intent).setup().get();
		ViewUtils.find(pay, "id", "vqs_vqspay_ali_tv").performClick();
		ViewUtils.find(pay, "id", "vqs_pay_topay_tv").performClick();
		// Forty steps give the payment result time to reach the pay listener, which prints it.
		for (int i = 0; i < 40; i++) {
			waitStep();
		}
		game.pause().stop().destroy();
	}

	private static void waitStep() {
		// Advances the main looper's clock by 100 ms, then sleeps 20 ms of real time so work on
		// other threads can post back.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Tries up to 100 steps and answers null if the view never shows.
	 */
	private static View waitFor(String name) {
		for (int i = 0; i < 100; i++) {
			View view = find(name);
			if (view != null) {
				return view;
			}
			waitStep();
		}
		return null;
	}

	private static View find(String name) {
		// The list of shown dialogs also keeps ones that have closed, so only a dialog still
		// showing counts.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			View view = ViewUtils.find(dialog.getWindow().getDecorView(), "id", name);
			if (dialog.isShowing() && view != null) {
				return view;
			}
		}
		return null;
	}
}
