/*
 * Reads device and app facts for the SDK. gameid and channel are static, so every caller sees the
 * last values getGameAndAppId stored.
 */
package com.dalreno.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public class DeviceUtils {
	public static String gameid = "";
	public static String channel = "";

	/**
	 * 从游戏的AndroidManifest的meta-data读取游戏ID和渠道，渠道优先取apk内置的声明
	 */
	public static void getGameAndAppId(Activity activity) {
		try {
			Bundle metaData = activity.getPackageManager().getApplicationInfo(activity.getPackageName(),
					PackageManager.GET_META_DATA).metaData;
			if (metaData != null) {
				// 数字的值读出来是Integer
				Object id = metaData.get("VQS_GAMEID"), ch = metaData.get("VQS_CHANNEL");
				// A numeric meta-data value comes back as an Integer, so putInt("VQS_GAMEID",
				// 1001) still yields "1001". A missing key gives "".
				gameid = id == null ? "" : id.toString();
				channel = ch == null ? "" : ch.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// This runs even when reading the meta-data failed; in that case the channel left from an
		// earlier call is passed on.
		channel = ChannelUtil.getChannelId(activity, channel);
	}

	public static String getAppVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	/** 设备唯一标识 */
	public static String getDeviceInfo(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// A null or blank ANDROID_ID falls back to Build.FINGERPRINT.
		return OtherUtils.isEmpty(id) ? Build.FINGERPRINT : id;
	}

	/** 本机号码，取不到时为"" */
	public static String getPhoneNumber(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// A SecurityException, such as when the phone-state permission is not granted, ends in
			// the catch and gives "".
			String number = tm.getLine1Number();
			return number == null ? "" : number;
		} catch (Exception e) {
			return "";
		}
	}
}
