/*
 * Shows the current user's notice page in a WebView inside a dialog. show opens the dialog and
 * loads the URL from LoginManager's user info, and the back button closes the dialog and calls
 * LoginFunc.showBind to continue the flow.
 */
package com.dalreno.sdk.login.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;

import com.dalreno.sdk.login.LoginFunc;
import com.dalreno.sdk.login.LoginManager;
import com.dalreno.sdk.utils.DialogUtils;
import com.dalreno.sdk.utils.ViewUtils;

public class NoticeView {
	private Activity activity;
	private ImageView vqs_notice_back_img;
	private WebView vqs_notice_webview;
	private Dialog noticedialog;
	private View notice_view;

	public NoticeView(Activity activity) {
		this.activity = activity;
		initView();
	}

	public void show() {
		noticedialog.show();
		// The URL is loaded after the dialog opens on every call, so each show reloads the page.
		vqs_notice_webview.loadUrl(LoginManager.getInstance().getUserInfo().getNotice());
	}

	private void initView() {
		notice_view = View.inflate(activity, ViewUtils.getIdByName(activity, "layout",
				"vqs_notice_layout"), null);
		vqs_notice_back_img = (ImageView) ViewUtils.find(notice_view, "id",
				"vqs_notice_back_img");
		vqs_notice_webview = (WebView) ViewUtils.find(notice_view, "id",
				"vqs_notice_webview");
		vqs_notice_webview.setWebChromeClient(new WebChromeClient());
		vqs_notice_webview.getSettings().setJavaScriptEnabled(false);
		vqs_notice_webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true) ;
		vqs_notice_back_img.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				noticedialog.cancel();
				LoginFunc.showBind();
			}
		});
		// The dialog is built after the back listener is set, which works because the handler
		// reads noticedialog only when it is clicked.
		noticedialog = DialogUtils.build(activity, notice_view, false);
	}
}
