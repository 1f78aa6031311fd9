/*
 * Downloads an image on a new thread for each call and posts the decoded bitmap to the main
 * looper, the only thread allowed to touch the ImageView.
 */
package com.dalreno.sdk.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

public class ImageUtils {

	/** 在子线程下载图片，回到主线程显示 */
	public static void setImage(final ImageView imageView, final String url) {
		new Thread() {
			@Override
			public void run() {
				try {
					InputStream is = new URL(url).openStream();
					final Bitmap bitmap = BitmapFactory.decodeStream(is);
					is.close();
					// A stream that does not decode gives null and leaves the view unchanged; any
					// exception is only logged.
					if (bitmap != null) {
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								imageView.setImageBitmap(bitmap);
							}
						});
					}
				} catch (Exception e) {
					OtherUtils.showErrorMessage(e);
				}
			}
		}.start();
	}
}
