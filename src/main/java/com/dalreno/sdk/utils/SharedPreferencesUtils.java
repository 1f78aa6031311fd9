/*
 * Wraps one private preferences file, "vqs_sdk", holding string values. initSharedPreferences must
 * run first, because both accessors use the static field it sets.
 */
package com.dalreno.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtils {
	private static SharedPreferences sharedPreferences;

	public static void initSharedPreferences(Context context) {
		sharedPreferences = context.getSharedPreferences("vqs_sdk", Context.MODE_PRIVATE);
	}

	/** 未保存时返回"" */
	public static String getStringDate(String key) {
		return sharedPreferences.getString(key, "");
	}

	public static void setStringDate(String key, String value) {
		// commit writes synchronously, so the value is on disk when this returns.
		sharedPreferences.edit().putString(key, value).commit();
	}
}
