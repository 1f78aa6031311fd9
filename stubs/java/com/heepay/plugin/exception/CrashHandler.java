/*
 * Stand-in for the Heepay plugin's crash handler (a billing service's code, not served by any
 * registry): it only keeps the context it is given. Kept out of the SDK's jar.
 */
package com.heepay.plugin.exception;

import android.content.Context;

public class CrashHandler {
	private static final CrashHandler INSTANCE = new CrashHandler();
	private Context context;

	public static CrashHandler getInstance() {
		return INSTANCE;
	}

	public void init(Context context) {
		this.context = context;
	}
}
