/*
 * Stand-in for the iPayNow payment plugin (a billing service, not served by any registry).
 * It takes no payment: it hands the result activity's onActivityResult the answer in
 * respCode / errorCode / respMsg, "02" (cancelled) unless a test's own call sets another.
 * Kept out of the SDK's jar; the game ships the real plugin.
 */
package com.ipaynow.plugin.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.heepay.plugin.api.HeepayPlugin;

public class IpaynowPlugin {
	private static final IpaynowPlugin INSTANCE = new IpaynowPlugin();
	public static String respCode = "02";
	public static String errorCode = "";
	public static String respMsg = "";
	public static String lastOrder;
	private Activity activity;

	public static IpaynowPlugin getInstance() {
		return INSTANCE;
	}

	public IpaynowPlugin init(Context context) {
		return this;
	}

	public IpaynowPlugin setCallResultActivity(Activity activity) {
		this.activity = activity;
		return this;
	}

	public void pay(String data) {
		lastOrder = data;
		Intent result = new Intent();
		result.putExtra("respCode", respCode);
		result.putExtra("errorCode", errorCode);
		result.putExtra("respMsg", respMsg);
		HeepayPlugin.answer(activity, Activity.RESULT_OK, result);
	}
}
