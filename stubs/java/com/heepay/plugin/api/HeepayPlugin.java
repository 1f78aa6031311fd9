/*
 * Stand-in for the Heepay payment plugin (a billing service, not served by any registry).
 * It takes no payment: it hands the calling activity's onActivityResult the answer in
 * respCode / respMessage, "00" (cancelled) unless a test's own call sets another.
 * Kept out of the SDK's jar; the game ships the real plugin.
 */
package com.heepay.plugin.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;

public class HeepayPlugin {
	public static final int RESULT_CODE = 4128;
	public static String respCode = "00";
	public static String respMessage = null;
	public static String lastOrder;

	public static void pay(final Activity activity, String data) {
		lastOrder = data;
		final Intent result = new Intent();
		result.putExtra("respCode", respCode);
		result.putExtra("respMessage", respMessage);
		answer(activity, RESULT_CODE, result);
	}

	/** delivers the answer to the activity's onActivityResult on the main thread, as a plugin's screen would */
	public static void answer(final Activity activity, final int resultCode, final Intent result) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				try {
					Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
					m.setAccessible(true);
					m.invoke(activity, 0, resultCode, result);
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		});
	}
}
