/*
 * Works as the same page viewer as WebViewActivity, sharing its layout and its "url" and "title"
 * extras. It differs in two ways: JavaScript is enabled, and every navigated link stays inside
 * this WebView. The header label closes the activity.
 */
package com.dalreno.sdk.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.dalreno.sdk.utils.OtherUtils;
import com.dalreno.sdk.utils.ViewUtils;

public class WebViewActivity2 extends Activity {
	
	private WebView vqs_webview_activity_wv;
	private TextView vqs_webview_activity_back_tv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ViewUtils.getIdByName(this, "layout", "vqs_webview_activity"));
		// 初始化
		initView();
	}
	// 初始化
	@SuppressLint("SetJavaScriptEnabled")
	@SuppressWarnings("deprecation")
	private void initView() {
		vqs_webview_activity_wv = (WebView) ViewUtils.find(this, "id", "vqs_webview_activity_wv"); // WebView
		vqs_webview_activity_back_tv = (TextView) ViewUtils.find(this, "id", "vqs_webview_activity_back_tv"); // back
		vqs_webview_activity_wv.setWebChromeClient(new WebChromeClient());
		// JavaScript is on here, which sets this viewer apart from WebViewActivity; the
		// annotations on initView silence the lint warning this raises.
		vqs_webview_activity_wv.getSettings().setJavaScriptEnabled(true);
		vqs_webview_activity_wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		vqs_webview_activity_wv.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {  
				
				// Loading the url in the same view and returning true keeps link navigation inside
				// this screen instead of handing it to another app.
				view.loadUrl(url);
				return true;
				
			}
		});
		
		vqs_webview_activity_back_tv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		Intent intent = getIntent();
		String url = intent.getStringExtra("url");
		String title = intent.getStringExtra("title");
		if (!OtherUtils.isEmpty(title)) {
			vqs_webview_activity_back_tv.setText(title);
		}
		// Nothing is loaded when the url extra is absent or empty.
		if (!OtherUtils.isEmpty(url)) {
			vqs_webview_activity_wv.loadUrl(url);
		}
	}

}
