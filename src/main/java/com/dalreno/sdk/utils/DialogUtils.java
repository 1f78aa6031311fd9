/*
 * Builds a centered, wrap-content Dialog around a caller's view, using a style looked up by name,
 * and can make it ignore the back key.
 */
package com.dalreno.sdk.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class DialogUtils {

	public static Dialog build(Context context, View view, boolean isBackCannel) {
		Dialog dialog = new Dialog(context,ViewUtils.getIdByName(context, "style", "recommend_isntall_style"));

		dialog.setContentView(view);
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		Window window = dialog.getWindow();
		window.setAttributes(lp);
		window.setGravity(Gravity.CENTER);
		// A non-Activity context cannot host an ordinary dialog window, so a system window type is
		// set. The second setType call leaves TYPE_SYSTEM_ALERT as the type in effect.
		if (!(context instanceof Activity)) {
			/**
			 * 只有非Activity（例如Application、service）时，才需要设置系统窗口类型。
			 */
			window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_DIALOG);
			window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);

		}

		if (!isBackCannel) {
			dialog.setCancelable(false);
			// Returning true for KEYCODE_BACK consumes the key so the dialog stays open. Every
			// other key is passed on.
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						return true;
					}
					return false;
				}
			});
		}

		return dialog;
	}

}
