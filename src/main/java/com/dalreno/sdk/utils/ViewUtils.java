/*
 * Finds resources and views by resource name within the context's package. getIdentifier gives 0
 * for an unknown name, and the tests treat the null view that results as "not shown".
 */
package com.dalreno.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;

/**
 * 按名字查找资源与控件
 */
public class ViewUtils {

	public static int getIdByName(Context context, String type, String name) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static View find(View view, String type, String name) {
		return view.findViewById(getIdByName(view.getContext(), type, name));
	}

	public static View find(Activity activity, String type, String name) {
		return activity.findViewById(getIdByName(activity, type, name));
	}
}
