package com.dalreno.sdk;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.dalreno.sdk.http.LoginListener;
import com.dalreno.sdk.http.PayListener;
import com.dalreno.sdk.hybrid.HybridHttp;
import com.dalreno.sdk.utils.IDUtils;
import com.dalreno.sdk.utils.ViewUtils;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import sdkserver.SdkServer;

/** A game that embeds the SDK, against the server stand-in: what every test starts from. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {
	protected static SdkServer server;
	protected final List<String> calls = new ArrayList<>();
	protected Activity game;

	protected final LoginListener loginListener = new LoginListener() {
		public void LoginSuccess(String status, String userId, String userName, String loginTime, String sign) {
			calls.add("LoginSuccess " + userName);
		}

		public void LoginFailure(String message) {
			calls.add("LoginFailure " + message);
		}
	};

	protected final PayListener payListener = new PayListener() {
		public void PaySuccess(String message) {
			calls.add("PaySuccess " + message);
		}

		public void PayFailure(String message) {
			calls.add("PayFailure " + message);
		}

		public void PayCancel(String message) {
			calls.add("PayCancel " + message);
		}
	};

	@Before
	public void startGame() throws Exception {
		server = SdkServer.start();
		HybridHttp.INTERFACE_LOGIN = server.url + "channel/login";
		HybridHttp.INTERFACE_PAY = server.url + "channel/pay";
		new File(IDUtils.FILE_PATH + IDUtils.FILE_NAME).delete();
		game = Robolectric.buildActivity(Activity.class).setup().get();
		VqsManager.getInstance().init(game, loginListener, payListener);
	}

	/** runs the main looper, 50 ms of its clock at a time, until the condition holds (10 s at most) */
	protected static void await(BooleanSupplier condition) {
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("timed out");
	}

	/** the showing dialog that holds a view of that name, or null */
	protected static Dialog dialogWith(String name) {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && view(dialog.getWindow().getDecorView(), name) != null) {
				return dialog;
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	protected static <T extends View> T view(View root, String name) {
		return (T) ViewUtils.find(root, "id", name);
	}

	protected static <T extends View> T view(Dialog dialog, String name) {
		return view(dialog.getWindow().getDecorView(), name);
	}

	/** the next activity the SDK started */
	protected static Intent started() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		return intent;
	}
}
