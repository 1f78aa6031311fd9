/*
 * Shows a prompt dialog that offers phone binding. The bind button opens LoginManager's shared
 * BindView and closes this prompt, while the back button only closes it.
 */
package com.dalreno.sdk.login.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.dalreno.sdk.login.LoginManager;
import com.dalreno.sdk.utils.DialogUtils;
import com.dalreno.sdk.utils.ViewUtils;

public class BindNoticeView {
	private View bindnotice_view;
	private Dialog bindnoticedialog;
	private Activity activity;
	private TextView vqs_bindnotice_bind_tv;
	private TextView vqs_bindnotice_back_tv;

	/**
	 * Builds the dialog at once, so show() and cancel() can be called right after construction.
	 */
	public BindNoticeView(Activity activity) {
		this.activity = activity;
		initView();
	}

	public void show() {
		bindnoticedialog.show();
	}

	public void cancel() {
		bindnoticedialog.cancel();
	}

	/**
	 * 初始化view
	 */
	private void initView() {
		// 加载布局
		bindnotice_view = View.inflate(activity, ViewUtils.getIdByName(activity, "layout", "vqs_bindnotice_layout"),
				null);
		vqs_bindnotice_bind_tv = (TextView) ViewUtils.find(bindnotice_view, "id", "vqs_bindnotice_bind_tv");
		vqs_bindnotice_back_tv = (TextView) ViewUtils.find(bindnotice_view, "id", "vqs_bindnotice_back_tv");
		// 点击提示手机绑定
		vqs_bindnotice_bind_tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LoginManager.getInstance().getBindView().show();
				bindnoticedialog.cancel();
			}
		});
		// 点击关闭提示
		vqs_bindnotice_back_tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bindnoticedialog.cancel();
			}
		});

		bindnoticedialog = DialogUtils.build(activity, bindnotice_view, false);
	}
}
