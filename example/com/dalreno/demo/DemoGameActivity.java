/*
 * Embeds the SDK in a bare activity. onCreate gives VqsManager a login listener and a pay
 * listener, adds a logout listener and starts login at once, and each lifecycle callback is passed
 * on to the matching VqsManager method. Every listener only prints what it receives. buy starts a
 * payment whose outcome comes back through the pay listener.
 */
package com.dalreno.demo;

import android.app.Activity;
import android.os.Bundle;

import com.dalreno.sdk.VqsManager;
import com.dalreno.sdk.http.LogOutListener;
import com.dalreno.sdk.http.LoginListener;
import com.dalreno.sdk.http.PayListener;

/**
 * A demo game: the host's part of the SDK and no more. It prints every listener call.
 */
public class DemoGameActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// init runs before the login() call below, so both listeners are in place before any login
		// result can arrive.
		VqsManager.getInstance().init(this, new LoginListener() {
			@Override
			public void LoginSuccess(String status, String userId, String userName, String loginTime, String sign) {
				System.out.println("demo: LoginSuccess " + status + " player " + userId + " " + userName);
			}

			@Override
			public void LoginFailure(String message) {
				System.out.println("demo: LoginFailure " + message);
			}
		}, new PayListener() {
			@Override
			public void PaySuccess(String message) {
				System.out.println("demo: PaySuccess " + message);
			}

			@Override
			public void PayFailure(String message) {
				System.out.println("demo: PayFailure " + message);
			}

			@Override
			public void PayCancel(String message) {
				System.out.println("demo: PayCancel " + message);
			}
		});
		VqsManager.getInstance().setLogOutListerner(new LogOutListener() {
			@Override
			public void LogOut(String message) {
				System.out.println("demo: LogOut " + message);
			}
		});
		VqsManager.getInstance().login();
	}

	/** the player buys 60 diamonds for 6 yuan */
	public void buy() {
		// The amount "600" is the 6 yuan of the doc comment, so amounts go in hundredths. The
		// order id takes the current millisecond, so two buys in the same millisecond share an id.
		VqsManager.getInstance().Pay("600", "60钻石", "demo-order-" + System.currentTimeMillis(), "demo");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The SDK hook runs after super here, but before super in onPause, onStop and onDestroy.
		VqsManager.getInstance().onResume();
	}

	@Override
	protected void onPause() {
		VqsManager.getInstance().onPause();
		super.onPause();
	}

	@Override
	protected void onStop() {
		VqsManager.getInstance().onStop();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		VqsManager.getInstance().onDestroy();
		super.onDestroy();
	}
}
