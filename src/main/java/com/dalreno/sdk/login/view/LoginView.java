/*
 * Builds and drives the account login dialog: it inflates the layout by resource name, wires the
 * click handlers, and hands credentials to LoginFunc along with the given LoginListener. Saved
 * accounts from IDUtils.getSDcardIDs flow into dataList, which backs a PopAdapter shown in a
 * drop-down PopupWindow. Whenever show calls updata, the first saved entry prefills the fields. A
 * stored password longer than 12 characters is kept in LoginFunc.PW_NOW behind a placeholder, and
 * pw_now_user records which account it belongs to. One-key play registers a random account and
 * moves to the auto-login view on success.
 */
package com.dalreno.sdk.login.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;
import android.widget.Toast;

import com.dalreno.sdk.UserInfo;
import com.dalreno.sdk.activity.ForgetPWActivity;
import com.dalreno.sdk.http.HttpCallBackInterface;
import com.dalreno.sdk.http.LoginListener;
import com.dalreno.sdk.login.LoginFunc;
import com.dalreno.sdk.login.LoginManager;
import com.dalreno.sdk.login.PopAdapter;
import com.dalreno.sdk.utils.DialogUtils;
import com.dalreno.sdk.utils.IDUtils;
import com.dalreno.sdk.utils.Md5Util;
import com.dalreno.sdk.utils.OtherUtils;
import com.dalreno.sdk.utils.ViewUtils;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

public class LoginView {

	/**
	 * One shared SecureRandom feeds createRandom, so both the generated id suffix and the default
	 * password come from it.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	private Activity activity;
	private TextView vqs_login_register_tv;
	private TextView vqs_login_login_tv;
	private LoginListener loginlistener;
	private ImageView vqs_login_moreid;
	private PopupWindow popupWindow;
	private View vqs_pop_startline;
	private ListView listView;
	private List<UserInfo> dataList = new ArrayList<UserInfo>();
	private PopAdapter popadapter;
	private EditText vqs_login_username_et;
	private EditText vqs_login_pw_et;
	private TextView vqs_login_forgetpw_tv;
	private ImageView vqs_pw_visible;
	private boolean ispw_visible = false;
	private Dialog logindialog;
	private View login_view;
	private TextView vqs_onekey_play;
	/**
	 * Counts consecutive failed one-key registrations; it is reset to 0 on success and after the
	 * last retry.
	 */
	private int onekeyplay_times = 0;
	// 占位密码所属的账号
	private String pw_now_user;

	/**
	 * initLoginView runs here, so every view field and the dialog exist before any other method is
	 * called.
	 */
	public LoginView(Activity activity, LoginListener loginlistener) {
		this.loginlistener = loginlistener;
		this.activity = activity;
		initLoginView();
	}

	public void showOnekeyplay() {
		vqs_onekey_play.setVisibility(View.VISIBLE);
	}

	public void dismissOnekeyplay() {
		vqs_onekey_play.setVisibility(View.INVISIBLE);
	}

	public void show() {
		logindialog.show();
		updata();
	}

	/**
	 * Reloads the saved accounts, and an empty or missing result leaves the current dataList
	 * untouched. Either way the first entry, if any, fills the username and password fields, so
	 * the fields follow list order rather than the last account typed.
	 */
	public void updata() {
		List<UserInfo> list = IDUtils.getSDcardIDs();
		if (!OtherUtils.isEmpty(list) && list.size() > 0) {
			refreshList(list);
		}
		if (!OtherUtils.isEmpty(dataList) && dataList.size() > 0) {
			setID(dataList.get(0));
		}
	}

	public void cancel() {
		logindialog.cancel();
	}

	private void initLoginView() {
		login_view = View.inflate(activity, ViewUtils.getIdByName(activity, "layout", "vqs_login_layout"), null);
		vqs_login_register_tv = (TextView) ViewUtils.find(login_view, "id", "vqs_login_register_tv");
		vqs_login_login_tv = (TextView) ViewUtils.find(login_view, "id", "vqs_login_login_tv");
		vqs_login_moreid = (ImageView) ViewUtils.find(login_view, "id", "vqs_login_moreid_iv");
		vqs_pop_startline = ViewUtils.find(login_view, "id", "vqs_pop_startline");
		vqs_login_username_et = (EditText) ViewUtils.find(login_view, "id", "vqs_login_username_et");
		vqs_login_pw_et = (EditText) ViewUtils.find(login_view, "id", "vqs_login_pw_et");
		vqs_login_forgetpw_tv = (TextView) ViewUtils.find(login_view, "id", "vqs_login_forgetpw_tv");
		vqs_pw_visible = (ImageView) ViewUtils.find(login_view, "id", "vqs_pw_visible");
		vqs_onekey_play = (TextView) ViewUtils.find(login_view, "id", "vqs_onekey_play");
		// The dialog wraps login_view once; show and cancel reuse it rather than rebuilding the
		// layout.
		logindialog = DialogUtils.build(activity, login_view, false);
		vqs_onekey_play.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onekeyPlay();
			}
		});
		vqs_pw_visible.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Toggles between masked and plain password input and swaps the eye icon to match;
				// ispw_visible keeps the current mode across clicks.
				if (ispw_visible) {
					ispw_visible = false;
					vqs_login_pw_et.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_PASSWORD);
					vqs_pw_visible.setImageDrawable(activity.getResources().getDrawable(
							ViewUtils.getIdByName(activity, "drawable", "vqs_pw_invisible")));
				} else {
					ispw_visible = true;
					vqs_login_pw_et.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					vqs_pw_visible.setImageDrawable(activity.getResources().getDrawable(
							ViewUtils.getIdByName(activity, "drawable", "vqs_pw_visible")));
				}
			}
		});
		vqs_login_moreid.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showPopUpWindow();
			}
		});
		vqs_login_register_tv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				LoginManager.getInstance().getRegisterView().show();
				// The login dialog closes after the register view opens, so only one of the two
				// stays up.
				logindialog.cancel();
			}
		});
		vqs_login_forgetpw_tv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, ForgetPWActivity.class);
				activity.startActivity(intent);
			}
		});
		vqs_login_login_tv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String username = vqs_login_username_et.getText().toString();
				String pw = vqs_login_pw_et.getText().toString();
				if (OtherUtils.isEmpty(username)) {
					Toast.makeText(activity, "用户名不能为空!", Toast.LENGTH_SHORT)
							.show();
					return;
				}
				if (OtherUtils.isEmpty(pw)) {
					Toast.makeText(activity, "密码不能为空!", Toast.LENGTH_SHORT).show();
					return;
				}
				// The placeholder maps back to the stored value only while the username still
				// matches the account it was loaded for. If the user edits the name, the
				// placeholder text is hashed like any typed password. Typed passwords go out as
				// their MD5 digest, while the stored value in PW_NOW is passed unchanged.
				if (pw.equals(LoginFunc.PW_PLACEHOLDER) && username.equals(pw_now_user)) {
					LoginFunc.Login(activity, username, LoginFunc.PW_NOW,
							loginlistener);
				} else {
					LoginFunc.Login(activity, username,
							Md5Util.md5(pw), loginlistener);
				}
			}
		});
		// The list view and adapter are created here, but the popup that hosts them is built
		// lazily in showPopUpWindow.
		listView = new ListView(activity);
		listView.setDivider(null);
		listView.setVerticalScrollBarEnabled(false);
		popadapter = new PopAdapter(activity);
		popadapter.updata(dataList);
		listView.setAdapter(popadapter);
	}

	public List<UserInfo> getList() {
		return dataList;
	}

	public void removePop() {
		popupWindow.dismiss();
	}

	/**
	 * Replaces the dataList reference rather than copying into it, so a list obtained earlier from
	 * getList does not follow later refreshes.
	 */
	public void refreshList(List<UserInfo> list) {
		dataList = list;
		popadapter.updata(dataList);
		popadapter.notifyDataSetChanged();
	}

	public void refreshList() {
		dataList = IDUtils.getSDcardIDs();
		popadapter.updata(dataList);
		popadapter.notifyDataSetChanged();
	}

	public View getRegisterView() {
		return vqs_login_register_tv;
	}

	/**
	 * Fills both fields from the current LoginManager user info as it is, without the placeholder
	 * handling done by setID(UserInfo).
	 */
	public void setID() {
		vqs_login_username_et.setText(LoginManager.getInstance().getUserInfo()
				.getUsername());
		vqs_login_pw_et.setText(LoginManager.getInstance().getUserInfo()
				.getPassword());
	}

	/**
	 * Null or empty userinfo, as judged by OtherUtils.isEmpty, clears both fields. A stored
	 * password of 32 characters puts LoginFunc.PW_PLACEHOLDER in the field and the 32-character
	 * value in LoginFunc.PW_NOW. A password of 12 characters or fewer is shown as it is.
	 */
	public void setID(UserInfo userinfo) {
		if (!OtherUtils.isEmpty(userinfo)) {
			vqs_login_username_et.setText(userinfo.getUsername());
			String pw = userinfo.getPassword();
			// Long stored passwords are already hashed: show a placeholder and keep the hash for login
			if (pw.length() > 12) {
				vqs_login_pw_et.setText(LoginFunc.PW_PLACEHOLDER);
				LoginFunc.PW_NOW = pw;
				pw_now_user = userinfo.getUsername();
			} else {
				vqs_login_pw_et.setText(pw);
			}
		} else {
			vqs_login_username_et.setText("");
			vqs_login_pw_et.setText("");
		}
	}

	private void showPopUpWindow() {
		// The popup is created on first use with the anchor line's current width and a 100dp
		// height, and later calls reuse those sizes. A background drawable together with the
		// focusable flag lets a touch outside dismiss it.
		if (popupWindow == null) {
			popupWindow = new PopupWindow(listView,
					vqs_pop_startline.getWidth(),
					OtherUtils.dip2px(activity, 100), true);
			popupWindow.setBackgroundDrawable(new ColorDrawable());
		}
		popupWindow.showAsDropDown(vqs_pop_startline);
		// The arrow switches to its close icon only when there are accounts to list; the dismiss
		// listener below restores the normal icon in every case.
		if (dataList.size() != 0) {
			vqs_login_moreid.setImageDrawable(activity
					.getResources()
					.getDrawable(
							ViewUtils.getIdByName(activity, "drawable",
									"vqs_login_moreid_close")));
		}
		popupWindow.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				vqs_login_moreid.setImageDrawable(activity.getResources()
						.getDrawable(
								ViewUtils.getIdByName(activity, "drawable",
										"vqs_login_moreid")));
			}
		});
	}
	
	/**
	 * Shows the loading view, then registers a generated id with an 8-character password. On
	 * failure it calls itself again while onekeyplay_times is below 3: counts 0, 1 and 2 each
	 * trigger a retry, so at most four requests go out before the failure toast. On success the
	 * login dialog closes, the auto-login view opens with the new username, and the plain password
	 * appears once in a toast.
	 */
	private void onekeyPlay() {
		LoginManager.getInstance().getLoadingView().show();
		String userid = getUserid();
		final String password = createRandom(false, 8);
		LoginFunc.OneKeyRegister(activity, userid, password,
				new HttpCallBackInterface() {

					@Override
					public void onSuccess(String result) {
						LoginManager.getInstance().getLoadingView().cancel();
						onekeyplay_times = 0;
						cancel();
						LoginManager.getInstance().getAutoLoginView()
								.setUserID(
										LoginManager.getInstance()
												.getUserInfo().getUsername());
						LoginManager.getInstance().getAutoLoginView().show();
						Toast.makeText(activity, "您的默认密码为:" + password + ",请及时修改",
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onFailure(String errorID) {
						if (onekeyplay_times < 3) {
							onekeyplay_times++;
							onekeyPlay();
						} else {
							onekeyplay_times = 0;
							LoginManager.getInstance().getLoadingView()
									.cancel();
							Toast.makeText(activity, "试玩失败?再试一次",
									Toast.LENGTH_SHORT).show();
						}
					}
				});
	}

	/**
	 * The id is LoginManager.DEFAULT_UNF followed by seven characters from createRandom, at least
	 * two of them digits.
	 */
	private String getUserid() {
		return LoginManager.DEFAULT_UNF + createRandom(false, 7);
	}

	/**
	 * Builds a string of the given length, either from digits only or from digits plus lowercase
	 * letters without l and o, and draws again until at least two characters are digits. For
	 * example, with length 8 a draw like abcdefgh has no digits and is discarded, while ab3cd9ef
	 * is returned. length must be at least 2, because the loop only ends once two digits are
	 * drawn.
	 */
	public static String createRandom(boolean numberFlag, int length) {
		String retStr = "";
		String strTable = numberFlag ? "1234567890"
				: "1234567890abcdefghijkmnpqrstuvwxyz";
		int len = strTable.length();
		boolean bDone = true;
		do {
			retStr = "";
			int count = 0;
			for (int i = 0; i < length; i++) {
				int intR = RANDOM.nextInt(len);
				char c = strTable.charAt(intR);
				if (('0' <= c) && (c <= '9')) {
					count++;
				}
				retStr += strTable.charAt(intR);
			}
			if (count >= 2) {
				bDone = false;
			}
		} while (bDone);
		return retStr;
	}

}
