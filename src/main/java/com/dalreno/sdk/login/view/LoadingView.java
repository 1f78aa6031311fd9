/*
 * Wraps a loading layout in a dialog that callers show while waiting and cancel when done. The
 * dialog is built in the constructor, so show() and cancel() work right after construction.
 */
package com.dalreno.sdk.login.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.dalreno.sdk.utils.DialogUtils;
import com.dalreno.sdk.utils.ViewUtils;

public class LoadingView {
	private Activity activity;
	private View loading_view;

	private Dialog loadingdialog;

	public LoadingView(Activity activity) {
		this.activity = activity;
		initLoadingView();
	}

	public void show() {
		loadingdialog.show();
	}

	public void cancel() {
		loadingdialog.cancel();
	}

	/**
	 * 初始化加载界面
	 */
	private void initLoadingView() {
		loading_view = View.inflate(activity, ViewUtils.getIdByName(activity, "layout", "vqs_loading_layout"), null);
		loadingdialog = DialogUtils.build(activity, loading_view, false);
	}
}
