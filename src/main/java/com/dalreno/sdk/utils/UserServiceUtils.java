/*
 * Opens the dialer with the number filled in, or a chat link with the given number as its uin. If
 * no app handles the intent, startActivity throws.
 */
package com.dalreno.sdk.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class UserServiceUtils {

	/** 打开拨号界面 */
	public static void startPhone(Activity activity, String phone) {
		activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
	}

	/** 打开QQ聊天 */
	public static void startQQ(Activity activity, String qq) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW,
				Uri.parse("mqqwpa://im/chat?chat_type=wpa&uin=" + qq)));
	}
}
