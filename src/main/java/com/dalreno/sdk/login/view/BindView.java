/*
 * Lets a user bind a phone number to the current account and set a new password. Accounts that
 * IDUtils reports as auto users must also choose a new username. show() clears the form, wires the
 * SMS code sender and decides whether the username row is needed. Each edit of the username field
 * sends an availability check, and its answer sets the username_userable flag, which the bind
 * button checks along with the other fields. On a successful bind, the shared user info gets the
 * phone, the bound flag, the hashed password and any new username, and the stored ID record is
 * rewritten.
 */
package com.dalreno.sdk.login.view;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalreno.sdk.Constants;
import com.dalreno.sdk.ErrorUtils;
import com.dalreno.sdk.http.HttpCallBackInterface;
import com.dalreno.sdk.http.HttpManger;
import com.dalreno.sdk.login.LoginFunc;
import com.dalreno.sdk.login.LoginManager;
import com.dalreno.sdk.utils.DialogUtils;
import com.dalreno.sdk.utils.Encrypt;
import com.dalreno.sdk.utils.IDUtils;
import com.dalreno.sdk.utils.Md5Util;
import com.dalreno.sdk.utils.OtherUtils;
import com.dalreno.sdk.utils.SendSMSUtils;
import com.dalreno.sdk.utils.SharedPreferencesUtils;
import com.dalreno.sdk.utils.ViewUtils;

import org.apache.http.HttpEntity;
import org.json.JSONObject;

public class BindView {
	private Activity activity;
	private View bind_view;
	private Dialog binddialog;
	private EditText vqs_bind_phonenumber_et;
	private EditText vqs_bind_code_et;
	private EditText vqs_bind_pw_et;
	private TextView vqs_bind_bind_tv;
	private TextView vqs_bind_userid_tv;
	private ImageView vqs_bind_getcode_unclicked_img;
	private ImageView vqs_bind_getcode_clicked_img;
	private TextView vqs_bind_code_time_tv;
	private ImageView vqs_bind_back_img;
	/** 设置新用户名父布局 */
	private LinearLayout vqs_bind_layout_username_ll;
	/** 设置新用户名提示还可以用 */
	private TextView vqs_bind_layout_username_userable_tv;
	/** 设置新用户名的editext */
	private EditText vqs_bind_layout_username_et;

	/**
	 * 用户名是否可用
	 */
	private boolean username_userable = true;

	public BindView(Activity activity) {
		this.activity = activity;
		initView();
	}

	/**
	 * 发送验证码
	 */
	private void sendSMS() {
		// Hands the phone field, the countdown label and the two code-button images to
		// SendSMSUtils, with "2" as its last argument.
		SendSMSUtils.init(activity, vqs_bind_phonenumber_et, vqs_bind_code_time_tv, vqs_bind_getcode_unclicked_img,
				vqs_bind_getcode_clicked_img, "2");
	}

	public void show() {
		binddialog.show();
		// setText must run before checkUser. Clearing the username field fires its watcher, whose
		// empty branch sets username_userable to false; checkUser then sets the flag that fits
		// this account.
		setText();
		sendSMS();
		checkUser();
	}

	/**
	 * 检测设置新的用户名是否可用
	 */
	private void checkUser() {
		// For an auto user the new username is required, so the flag starts false until a check of
		// the typed name succeeds. Other users never see the row and are not blocked by it.
		if (IDUtils.isAutoUser()) {
			vqs_bind_layout_username_ll.setVisibility(View.VISIBLE);
			username_userable = false;
		} else {
			vqs_bind_layout_username_ll.setVisibility(View.GONE);
			username_userable = true;
		}
	}

	public void cancel() {
		binddialog.cancel();
	}

	public void setText() {
		vqs_bind_userid_tv.setText("账号:" + LoginManager.getInstance().getUserInfo().getUsername());
		vqs_bind_phonenumber_et.setText("");
		vqs_bind_code_et.setText("");
		vqs_bind_pw_et.setText("");
		vqs_bind_layout_username_et.setText("");
	}

	private void initView() {
		bind_view = View.inflate(activity, ViewUtils.getIdByName(activity, "layout", "vqs_bind_layout"), null);
		vqs_bind_userid_tv = (TextView) ViewUtils.find(bind_view, "id", "vqs_bind_userid_tv");
		vqs_bind_phonenumber_et = (EditText) ViewUtils.find(bind_view, "id", "vqs_bind_phonenumber_et");
		vqs_bind_code_et = (EditText) ViewUtils.find(bind_view, "id", "vqs_bind_code_et");
		vqs_bind_pw_et = (EditText) ViewUtils.find(bind_view, "id", "vqs_bind_pw_et");
		vqs_bind_bind_tv = (TextView) ViewUtils.find(bind_view, "id", "vqs_bind_bind_tv");
		vqs_bind_getcode_unclicked_img = (ImageView) ViewUtils.find(bind_view, "id", "vqs_bind_getcode_unclicked_img");
		vqs_bind_getcode_clicked_img = (ImageView) ViewUtils.find(bind_view, "id", "vqs_bind_getcode_clicked_img");
		vqs_bind_code_time_tv = (TextView) ViewUtils.find(bind_view, "id", "vqs_bind_code_time_tv");
		vqs_bind_back_img = (ImageView) ViewUtils.find(bind_view, "id", "vqs_bind_back_img");

		vqs_bind_layout_username_ll = (LinearLayout) ViewUtils.find(bind_view, "id", "vqs_bind_layout_username_ll");
		vqs_bind_layout_username_userable_tv = (TextView) ViewUtils.find(bind_view, "id",
				"vqs_bind_layout_username_userable_tv");
		vqs_bind_layout_username_et = (EditText) ViewUtils.find(bind_view, "id", "vqs_bind_layout_username_et");

		// 设置新用户名文本监听
		vqs_bind_layout_username_et.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Each non-empty edit sends its own check. The trimmed name is captured so that a
				// reply can be matched to the text it was made for.
				if (!OtherUtils.isEmpty(s.toString().trim())) {
					final String username = s.toString().trim();
					LoginFunc.checkAccount(username, new HttpCallBackInterface() {

						@Override
						public void onSuccess(String result) {
							// Drops a reply for older text. For example, typing "ab" then "abc"
							// sends two checks; if the "ab" reply arrives last, it no longer
							// equals the field and changes nothing.
							if (!username.equals(vqs_bind_layout_username_et.getText().toString().trim())) {
								return; // 之前输入的用户名的结果
							}
							vqs_bind_layout_username_userable_tv.setTextColor(Color.GREEN);
							vqs_bind_layout_username_userable_tv.setText("可用");
							username_userable = true;
						}

						@Override
						public void onFailure(String errorID) {
							if (!username.equals(vqs_bind_layout_username_et.getText().toString().trim())) {
								return; // 之前输入的用户名的结果
							}
							vqs_bind_layout_username_userable_tv.setTextColor(Color.RED);
							vqs_bind_layout_username_userable_tv.setText("不可用");
							username_userable = false;
						}
					});
				} else {
					// An empty or blank name is marked unavailable without sending a request.
					vqs_bind_layout_username_userable_tv.setTextColor(Color.RED);
					vqs_bind_layout_username_userable_tv.setText("不可用");
					username_userable = false;
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		vqs_bind_bind_tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 绑定手机
				String phonenumber = vqs_bind_phonenumber_et.getText().toString();
				String code = vqs_bind_code_et.getText().toString();

				String new_pw = vqs_bind_pw_et.getText().toString();
				String newUsername = vqs_bind_layout_username_et.getText().toString();
				// Checks run in this order and stop at the first problem, each with its own toast.
				// A 5-character password such as "12345" passes the empty check but is refused by
				// the length check.
				if (OtherUtils.isEmpty(phonenumber)) {
					Toast.makeText(activity, "手机号不能为空", Toast.LENGTH_SHORT).show();
					return;
				}
				if (OtherUtils.isEmpty(code)) {
					Toast.makeText(activity, "验证码不能为空", Toast.LENGTH_SHORT).show();
					return;
				}
				if (OtherUtils.isEmpty(new_pw)) {
					Toast.makeText(activity, "密码不能为空", Toast.LENGTH_SHORT).show();
					return;
				}

				if (new_pw.length() < 6) {
					Toast.makeText(activity, "密码不能少于6位", Toast.LENGTH_SHORT).show();
					return;
				}

				if (!username_userable) {
					Toast.makeText(activity, "账号不可用,请更换账号", Toast.LENGTH_SHORT).show();
					return;
				}

				// Both the MD5 hash and the plain password are passed on, and the request body
				// built in bind carries both.
				bind(phonenumber, code, Md5Util.md5(new_pw), new_pw, newUsername);
			}
		});
		vqs_bind_back_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
		binddialog = DialogUtils.build(activity, bind_view, false);
	}

	/**
	 * 绑定手机号
	 * 
	 * @param phonenumber
	 * @param code
	 * @param new_pw_md5
	 * @param new_pw
	 * @param newUsername
	 */
	private void bind(final String phonenumber, String code, final String new_pw_md5, final String new_pw,
			final String newUsername) {
		// The msgid is read from SharedPreferences under LoginFunc.MSGID_SP and sent along with
		// the code.
		String msgid = SharedPreferencesUtils.getStringDate(LoginFunc.MSGID_SP);
		HttpEntity entity = null;
		// The request carries the extra newUsername argument only when one was typed; otherwise
		// the seven-argument form is used.
		if (OtherUtils.isEmpty(newUsername)) {
			// 用户没有设置新的用户名
			entity = Encrypt.encryptWithABC(LoginManager.getInstance().getUserInfo().getMemberid(), phonenumber, code,
					LoginManager.getInstance().getUserInfo().getPassword(), msgid, new_pw_md5, new_pw);
		} else {
			// 用户设置了新的用户名
			entity = Encrypt.encryptWithABC(LoginManager.getInstance().getUserInfo().getMemberid(), phonenumber, code,
					LoginManager.getInstance().getUserInfo().getPassword(), msgid, new_pw_md5, new_pw, newUsername);
		}
		HttpManger.getInstance().post(Constants.BIND_PHONE, new HttpCallBackInterface() {

			@Override
			public void onSuccess(String result) {
				try {
					// newUsername comes from getText().toString(), so it is never null here.
					String username = newUsername.trim();
					result = Encrypt.decode(result);
					JSONObject json = new JSONObject(result);
					String error = json.getString("error");
					if (!OtherUtils.isEmpty(error) && error.equals("0")) {
						Toast.makeText(activity, "绑定成功", Toast.LENGTH_SHORT).show();
						// 绑定号码
						LoginManager.getInstance().getUserInfo().setPhonenumber(phonenumber);
						// 已经绑定
						LoginManager.getInstance().getUserInfo().setIsbind("1");

						// 记录新的密码到内存
						LoginManager.getInstance().getUserInfo().setPassword(new_pw_md5);
						// The old ID record is deleted while getUsername still returns the old
						// name, and only then is the name replaced. The record written next is
						// therefore keyed by the new name.
						if (!OtherUtils.isEmpty(username)) {
							// 设置了新的用户名
							IDUtils.deleteID(LoginManager.getInstance().getUserInfo().getUsername());
							LoginManager.getInstance().getUserInfo().setUsername(username);
						}
						// 写入本地文件中
						IDUtils.setUserID(LoginManager.getInstance().getUserInfo().getUsername(), new_pw_md5);
						// 销毁绑定手机的对话框
						LoginManager.getInstance().getBindView().cancel();
					} else {
						String msg = json.getString("msg");
						ErrorUtils.Error(activity, msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
					ErrorUtils.Error(activity, "");
				}
			}

			@Override
			public void onFailure(String errorID) {
				// Any transport failure is reported as "404", whatever errorID holds.
				ErrorUtils.Error(activity, "404");
			}
		}, entity);

	}

}
