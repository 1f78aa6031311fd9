/*
 * Runs the registration dialog in two modes, switched by two tab images: phone number with an SMS
 * code, or username with a repeated password. RegisterMode records the active mode and decides
 * which fields the register button reads and checks. show clears every field and sets up SMS
 * sending through SendSMSUtils. Valid input shows LoginManager's loading view and passes to
 * LoginFunc.PhoneRegister or LoginFunc.IDRegister. The back image uses the listener supplied by
 * the caller.
 */
package com.dalreno.sdk.login.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalreno.sdk.Constants;
import com.dalreno.sdk.login.LoginFunc;
import com.dalreno.sdk.login.LoginManager;
import com.dalreno.sdk.utils.DialogUtils;
import com.dalreno.sdk.utils.OtherUtils;
import com.dalreno.sdk.utils.SendSMSUtils;
import com.dalreno.sdk.utils.SharedPreferencesUtils;
import com.dalreno.sdk.utils.ViewUtils;

public class RegisterView {

	private Activity activity;
	/**
	 * true means phone-number mode, and changeRegisterMode keeps it in step with the visible form.
	 * It starts true, so the phone form is assumed until a tab is clicked.
	 */
	public boolean RegisterMode = true;
	private ImageView vqs_register_change_username_iv;
	private ImageView vqs_register_change_phonenumber_iv;
	private ImageView vqs_register_back_img;
	private TextView vqs_register_register_tv;
	private EditText vqs_register_phonenumber_et;
	private EditText vqs_register_phonecode_et;
	private EditText vqs_register_phone_pw_et;
	private EditText vqs_register_username_et;
	private EditText vqs_register_username_pw_et;
	private EditText vqs_register_username_pw2_et;
	private ImageView vqs_register_getcode_unclicked_img;
	private ImageView vqs_register_getcode_clicked_img;
	private TextView vqs_register_code_time_tv;
	private LinearLayout vqs_phonenumber_clicked_ll;
	private LinearLayout vqs_username_clicked_ll;
	private LinearLayout vqs_username_register_ll;
	private LinearLayout vqs_phonenumber_register_ll;
	private Dialog registerdialog;
	private View register_view;
	private OnClickListener registerListener;
	private CheckBox vqs_register_checkbox;
	private TextView vqs_register_protocol_tv;

	public RegisterView(Activity activity, OnClickListener registerListener) {
		this.activity = activity;
		this.registerListener = registerListener;
		initRegisterView();
	}

	/**
	 * Hands the phone field, the countdown text and both code-button images to SendSMSUtils.init
	 * with the literal "1"; show calls it after clearing the fields.
	 */
	private void sendSMS() {
		SendSMSUtils.init(activity, vqs_register_phonenumber_et,
				vqs_register_code_time_tv, vqs_register_getcode_unclicked_img,
				vqs_register_getcode_clicked_img, "1");
	}

	/**
	 * All six inputs are emptied on each show, so text from an earlier attempt never carries over;
	 * the agreement checkbox and the current mode keep their state.
	 */
	public void show() {
		registerdialog.show();
		vqs_register_phonenumber_et.setText("");
		vqs_register_phonecode_et.setText("");
		vqs_register_phone_pw_et.setText("");
		vqs_register_username_et.setText("");
		vqs_register_username_pw_et.setText("");
		vqs_register_username_pw2_et.setText("");
		sendSMS();
	}

	public void cancel() {
		registerdialog.cancel();
	}

	private void initRegisterView() {
		register_view = View.inflate(activity, ViewUtils.getIdByName(activity, "layout",
				"vqs_register_layout"), null);
		vqs_register_change_username_iv = (ImageView) ViewUtils.find(register_view,
				"id", "vqs_register_change_username_iv");
		vqs_register_change_phonenumber_iv = (ImageView) ViewUtils.find(
				register_view, "id", "vqs_register_change_phonenumber_iv");
		vqs_register_back_img = (ImageView) ViewUtils.find(register_view, "id",
				"vqs_register_back_img");
		vqs_register_register_tv = (TextView) ViewUtils.find(register_view,
				"id", "vqs_register_register_tv");
		vqs_register_phonenumber_et = (EditText) ViewUtils.find(register_view,
				"id", "vqs_register_phonenumber_et");
		vqs_register_phonecode_et = (EditText) ViewUtils.find(register_view,
				"id", "vqs_phoneregister_phonecode_et");
		vqs_register_phone_pw_et = (EditText) ViewUtils.find(register_view,
				"id", "vqs_phoneregister_pw_et");
		vqs_register_username_et = (EditText) ViewUtils.find(register_view,
				"id", "vqs_usernameregister_username_et");
		vqs_register_username_pw_et = (EditText) ViewUtils.find(register_view,
				"id", "vqs_usernameregister_pw_et");
		vqs_register_username_pw2_et = (EditText) ViewUtils.find(register_view,
				"id", "vqs_usernameregister_pw_et2");
		vqs_register_getcode_unclicked_img = (ImageView) ViewUtils.find(
				register_view, "id", "vqs_register_getcode_unclicked_img");
		vqs_register_getcode_clicked_img = (ImageView) ViewUtils.find(
				register_view, "id", "vqs_register_getcode_clicked_img");
		vqs_register_code_time_tv = (TextView) ViewUtils.find(register_view,
				"id", "vqs_register_code_time_tv");
		vqs_phonenumber_clicked_ll = (LinearLayout) ViewUtils.find(
				register_view, "id", "vqs_phonenumber_clicked_ll");
		vqs_username_clicked_ll = (LinearLayout) ViewUtils.find(register_view,
				"id", "vqs_username_clicked_ll");
		vqs_username_register_ll = (LinearLayout) ViewUtils.find(register_view,
				"id", "vqs_username_register_ll");
		vqs_phonenumber_register_ll = (LinearLayout) ViewUtils.find(
				register_view, "id", "vqs_phonenumber_register_ll");
		vqs_register_checkbox = (CheckBox) ViewUtils.find(
				register_view, "id", "vqs_register_checkbox");
		vqs_register_protocol_tv = (TextView) ViewUtils.find(
				register_view, "id", "vqs_register_protocol_tv");
		// Built once; show and cancel reuse the same dialog instance.
		registerdialog = DialogUtils.build(activity, register_view, false);
		
		vqs_register_protocol_tv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				OtherUtils.startWeb(activity, Constants.PROTOCOL, "用户注册协议");
			}
		});
		
		vqs_register_change_username_iv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				changeRegisterMode(false);
			}
		});
		vqs_register_change_phonenumber_iv
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						changeRegisterMode(true);
					}
				});
		// The back button's behaviour comes entirely from the caller's listener, and getBackImg
		// exposes the same view.
		vqs_register_back_img.setOnClickListener(registerListener);
		vqs_register_register_tv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Phone-mode checks run in a fixed order and stop at the first failure: agreement
				// box, phone, code, password, a password length of at least 6, then the message
				// id.
				if (RegisterMode) {
					String phonenumber = vqs_register_phonenumber_et.getText()
							.toString();
					String code = vqs_register_phonecode_et.getText()
							.toString();
					String pw = vqs_register_phone_pw_et.getText().toString();
					// The message id is read from shared preferences under LoginFunc.MSGID_SP. If
					// none is stored, the user is told to request a code again and no request is
					// sent.
					String msgid = SharedPreferencesUtils
							.getStringDate(LoginFunc.MSGID_SP);
					if (!vqs_register_checkbox.isChecked()) {
						Toast.makeText(activity, "同意注册协议才能注册", Toast.LENGTH_SHORT)
								.show();
						return;
					}
					if (OtherUtils.isEmpty(phonenumber)) {
						Toast.makeText(activity, "手机号不能为空",
								Toast.LENGTH_SHORT).show();
						return;
					}
					if (OtherUtils.isEmpty(code)) {
						Toast.makeText(activity, "验证码不能为空", Toast.LENGTH_SHORT)
								.show();
						return;
					}
					if (OtherUtils.isEmpty(pw)) {
						Toast.makeText(activity, "密码不能为空", Toast.LENGTH_SHORT)
								.show();
						return;
					}
					if (pw.length() < 6) {
						Toast.makeText(activity, "密码不能少于6位",
								Toast.LENGTH_SHORT).show();
						return;
					}
					if (OtherUtils.isEmpty(msgid)) {
						Toast.makeText(activity, "获取验证码有误,请重新获取",
								Toast.LENGTH_SHORT).show();
						return;
					}
					// The loading view is shown here but never closed anywhere in this class.
					LoginManager.getInstance().getLoadingView().show();
					LoginFunc.PhoneRegister(activity, phonenumber, code, pw,
							msgid);
				} else {
					String userid = vqs_register_username_et.getText()
							.toString();
					String pw1 = vqs_register_username_pw_et.getText()
							.toString();
					String pw2 = vqs_register_username_pw2_et.getText()
							.toString();
					// Username-mode checks go in this order: agreement, username, both passwords
					// non-empty, then length before equality. So abc12 typed twice fails on
					// length, while abcdef and abcdeg pass the length check and fail on mismatch.
					if (!vqs_register_checkbox.isChecked()) {
						Toast.makeText(activity, "同意注册协议才能注册", Toast.LENGTH_SHORT)
								.show();
						return;
					}
					if (OtherUtils.isEmpty(userid)) {
						Toast.makeText(activity, "用户名不能为空!",
								Toast.LENGTH_SHORT).show();
						return;
					}
					if (OtherUtils.isEmpty(pw1) || OtherUtils.isEmpty(pw2)) {
						Toast.makeText(activity, "密码不能为空!", Toast.LENGTH_SHORT)
								.show();
						return;
					}
					if (pw1.length() < 6) {
						Toast.makeText(activity, "密码不能少于6位",
								Toast.LENGTH_SHORT).show();
						return;
					}
					if (!pw1.equals(pw2)) {
						Toast.makeText(activity, "两次密码不一致!", Toast.LENGTH_SHORT)
								.show();
						return;
					}
					LoginManager.getInstance().getLoadingView().show();
					// Only pw1 is sent; pw2 serves just the match check above.
					LoginFunc.IDRegister(activity, userid, pw1);
				}
			}
		});
	}

	public View getBackImg() {
		return vqs_register_back_img;
	}

	/**
	 * Shows one form and its tab highlight while hiding the other pair. INVISIBLE keeps the hidden
	 * views' space in the layout, so the dialog size stays the same between modes.
	 */
	private void changeRegisterMode(boolean isPhoneNumber) {
		if (isPhoneNumber) {
			vqs_phonenumber_clicked_ll.setVisibility(View.VISIBLE);
			vqs_username_clicked_ll.setVisibility(View.INVISIBLE);
			RegisterMode = true;
			vqs_username_register_ll.setVisibility(View.INVISIBLE);
			vqs_phonenumber_register_ll.setVisibility(View.VISIBLE);
		} else {
			vqs_phonenumber_clicked_ll.setVisibility(View.INVISIBLE);
			vqs_username_clicked_ll.setVisibility(View.VISIBLE);
			RegisterMode = false;
			vqs_username_register_ll.setVisibility(View.VISIBLE);
			vqs_phonenumber_register_ll.setVisibility(View.INVISIBLE);
		}
	}

}
