/*
 * Drives the SMS-code button and its countdown label. LoginManager.Code_Time is the shared
 * countdown, where 60 means idle. One static Handler ticks it down once per second until it
 * reaches zero, then restores the buttons. Each init replaces the handler and resumes a countdown
 * already running, so a new screen shows the remaining seconds. The Handler binds to the calling
 * thread's Looper, so init must run on a Looper thread.
 */
package com.dalreno.sdk.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalreno.sdk.login.LoginFunc;
import com.dalreno.sdk.login.LoginManager;

public class SendSMSUtils {
	/**
	 * Shared by both init variants and handed to LoginFunc.sendMsg. Only the handler from the
	 * latest init call is kept.
	 */
	private static Handler MsgcodeHandler;

	public static void init(final Activity activity, final EditText phonenumber_et, final TextView code_time_tv,
			final ImageView unclicked_img, final ImageView click_img, final String type) {
		// Clears ticks queued on the previous handler so two countdowns never decrement Code_Time
		// together.
		if (!OtherUtils.isEmpty(MsgcodeHandler)) {
			MsgcodeHandler.removeMessages(0);
		}
		MsgcodeHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				// Each tick shows the value, decrements it and posts the next tick one second
				// later. For example, from 3 the label shows "3s", "2s" and "1s"; the next tick
				// finds 0.
				if (LoginManager.Code_Time > 0) {

					code_time_tv.setText(LoginManager.Code_Time + "s");
					LoginManager.Code_Time--;
					sendEmptyMessageDelayed(0, 1000);

				} else {
					// Resets to idle before restoring the buttons, so later text changes can
					// update the buttons again.
					LoginManager.Code_Time = 60;
					code_time_tv.setVisibility(View.INVISIBLE);
					unclicked_img.setVisibility(View.VISIBLE);
					if (OtherUtils.isMobileNum(phonenumber_et.getText().toString())) {
						unclicked_img.setVisibility(View.VISIBLE);
						click_img.setVisibility(View.INVISIBLE);
					} else {
						click_img.setVisibility(View.VISIBLE);
						unclicked_img.setVisibility(View.INVISIBLE);
					}

				}

			}

		};

		// A value other than 60 means a countdown started elsewhere is still running, so ticking
		// resumes here at once.
		if (LoginManager.Code_Time != 60) {
			MsgcodeHandler.sendEmptyMessage(0);
			unclicked_img.setVisibility(View.INVISIBLE);
			code_time_tv.setVisibility(View.VISIBLE);
			click_img.setVisibility(View.INVISIBLE);
		}

		unclicked_img.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String phonenumber = phonenumber_et.getText().toString();
				if (!OtherUtils.isEmpty(phonenumber)) {
					LoginFunc.sendMsg(activity, phonenumber, type, MsgcodeHandler, unclicked_img, click_img,
							code_time_tv);
				}
			}
		});

		phonenumber_et.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The buttons follow the typed number only while idle; during a countdown they
				// stay hidden.
				if (LoginManager.Code_Time == 60) {
					if (OtherUtils.isMobileNum(s.toString())) {
						unclicked_img.setVisibility(View.VISIBLE);
						click_img.setVisibility(View.INVISIBLE);
					} else {
						click_img.setVisibility(View.VISIBLE);
						unclicked_img.setVisibility(View.INVISIBLE);
					}
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

	}

	/**
	 * Same countdown for a fixed phone number, so no text watcher is added and the idle state is
	 * set explicitly.
	 */
	public static void init(final Activity activity, final String phonenumber, final TextView code_time_tv,
			final ImageView unclicked_img, final ImageView click_img, final String type) {
		if (!OtherUtils.isEmpty(MsgcodeHandler)) {
			MsgcodeHandler.removeMessages(0);
		}
		MsgcodeHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				if (LoginManager.Code_Time > 0) {

					code_time_tv.setText(LoginManager.Code_Time + "s");
					LoginManager.Code_Time--;
					sendEmptyMessageDelayed(0, 1000);

				} else {
					LoginManager.Code_Time = 60;
					code_time_tv.setVisibility(View.INVISIBLE);
					unclicked_img.setVisibility(View.VISIBLE);
					if (OtherUtils.isMobileNum(phonenumber)) {
						unclicked_img.setVisibility(View.VISIBLE);
						click_img.setVisibility(View.INVISIBLE);
					} else {
						click_img.setVisibility(View.VISIBLE);
						unclicked_img.setVisibility(View.INVISIBLE);
					}
				}

			}

		};

		if (LoginManager.Code_Time != 60) {
			MsgcodeHandler.sendEmptyMessage(0);
			unclicked_img.setVisibility(View.INVISIBLE);
			code_time_tv.setVisibility(View.VISIBLE);
			click_img.setVisibility(View.INVISIBLE);
		}else{
			// Idle state: only unclicked_img, the view with the send click listener, is shown.
			unclicked_img.setVisibility(View.VISIBLE);
			code_time_tv.setVisibility(View.INVISIBLE);
			click_img.setVisibility(View.INVISIBLE);
			
		}

		unclicked_img.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!OtherUtils.isEmpty(phonenumber)) {
					LoginFunc.sendMsg(activity, phonenumber, type, MsgcodeHandler, unclicked_img, click_img,
							code_time_tv);
				}
			}
		});

	}

}
