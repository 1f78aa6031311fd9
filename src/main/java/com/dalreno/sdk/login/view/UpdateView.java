/*
 * Shows a non-dismissible update prompt built from a layout looked up by name, with a title, a
 * version text and a link to open. The constructor inflates the layout, finds the four text views
 * and builds the dialog once through DialogUtils. show() can then be called any number of times,
 * and each call rebinds the update button to the url it was given. Cancelling does not close the
 * dialog; it ends the whole process instead.
 */
package com.dalreno.sdk.login.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.dalreno.sdk.utils.DialogUtils;
import com.dalreno.sdk.utils.ViewUtils;

public class UpdateView {

	private Activity activity;

	/**
	 * The view, its text fields and the dialog all exist when the constructor returns, so show()
	 * needs no further setup.
	 */
	public UpdateView(Activity activity) {
		this.activity = activity;
		initView();
	}

	private View updateView;

	private TextView vqs_update_cancel;
	private TextView vqs_update_update_tv;
	private TextView vqs_update_title_tv;
	private TextView vqs_update_version_tv;

	private Dialog updateDialog;

	private void initView() {
		updateView = View.inflate(activity, ViewUtils.getIdByName(activity, "layout", "vqs_update_layout"), null);
		vqs_update_title_tv = (TextView) ViewUtils.find(updateView, "id", "vqs_update_title_tv");
		vqs_update_version_tv = (TextView) ViewUtils.find(updateView, "id", "vqs_update_version_tv");

		vqs_update_update_tv = (TextView) ViewUtils.find(updateView, "id", "vqs_update_update_tv");
		vqs_update_cancel = (TextView) ViewUtils.find(updateView, "id", "vqs_update_cancel");

		// Cancelling the update quits the app
		vqs_update_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both calls end the process outright; no listener is told and the dialog is not
				// dismissed first.
				System.exit(0);
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});

		updateDialog = DialogUtils.build(activity, updateView, false);
	}

	public void show(String title, String version, final String url) {
		updateDialog.show();
		vqs_update_title_tv.setText(title);
		vqs_update_version_tv.setText(version);
		// The listener is replaced on every show(), so a click always opens the url from the
		// latest call; before the first show() the update button has no listener.
		vqs_update_update_tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				// Uri.parse does no validation, and if no app handles ACTION_VIEW for the url,
				// startActivity throws ActivityNotFoundException.
				intent.setData(Uri.parse(url));

				activity.startActivity(intent);
			}
		});

	}
}
