/*
 * Small helpers shared across the SDK: blank checks, error logging, phone-number checks, and
 * launching the two web screens with url and title extras. The first-start and 24-hour flags are
 * kept through SharedPreferencesUtils, so initSharedPreferences must have run before they are
 * used.
 */
package com.dalreno.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.dalreno.sdk.activity.WebViewActivity;
import com.dalreno.sdk.activity.WebViewActivity2;

public class OtherUtils {
	public static final String FIRST_START = "FIRST_START";

	/** null，或空白文字 */
	public static boolean isEmpty(Object obj) {
		// Only CharSequences can be blank; any other non-null object is never empty.
		return obj == null || (obj instanceof CharSequence && obj.toString().trim().length() == 0);
	}

	public static void showErrorMessage(Throwable e) {
		Log.e("456TAG", "请求失败", e);
	}

	/** 只有第一次启动时为true */
	public static boolean isAppFristStart() {
		// Storing "0" means only the first call on fresh preferences returns true.
		if (isEmpty(SharedPreferencesUtils.getStringDate(FIRST_START))) {
			SharedPreferencesUtils.setStringDate(FIRST_START, "0");
			return true;
		}
		return false;
	}

	public static boolean isclicked(View v, View view) {
		return v == view;
	}

	public static int dip2px(Context context, float dp) {
		// Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 2.75 is 8.25,
		// plus 0.5 is 8.75, giving 8.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static void startWeb(Activity activity, String url, String title) {
		startWeb(activity, url, title, WebViewActivity.class);
	}

	public static void startWeb2(Activity activity, String url, String title) {
		startWeb(activity, url, title, WebViewActivity2.class);
	}

	private static void startWeb(Activity activity, String url, String title, Class<?> cls) {
		Intent intent = new Intent(activity, cls);
		intent.putExtra("url", url);
		intent.putExtra("title", title);
		activity.startActivity(intent);
	}

	/**
	 * 距上次记录的时间不到24小时为true，否则记录当前时间并返回false
	 */
	public static boolean is24hLater(String key) {
		long now = System.currentTimeMillis();
		String last = SharedPreferencesUtils.getStringDate(key);
		// A stored "1000" and now = 1000 + 3,600,000 (one hour later) returns true and keeps the
		// old time. A stored value that is not a number throws NumberFormatException.
		if (!isEmpty(last) && now - Long.parseLong(last) < 24 * 60 * 60 * 1000L) {
			return true;
		}
		SharedPreferencesUtils.setStringDate(key, String.valueOf(now));
		return false;
	}

	public static boolean isMobileNum(String phonenumber) {
		// Accepts eleven digits where the first is 1 and the second is 3 to 9: "13812345678"
		// passes, "12812345678" does not.
		return phonenumber != null && phonenumber.matches("^1[3-9]\\d{9}$");
	}
}
