/*
 * Covers VqsManager over the SdkTestCase setup. The first login offers one-key play, and init
 * reads the game id and channel from meta-data. init offers an update only to an older app
 * version, and setGameInfo reports the role to the server. LogOut and the lifecycle hooks hide and
 * then remove the float button.
 */
package com.dalreno.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dalreno.sdk.http.LogOutListener;
import com.dalreno.sdk.login.LoginManager;
import com.dalreno.sdk.utils.DeviceUtils;

import org.json.JSONObject;
import org.junit.Test;

public class VqsManagerTest extends SdkTestCase {

	@Test
	public void firstStartWithNoAccountShowsTheLoginDialogWithOneKeyPlay() {
		VqsManager.getInstance().login();
		await(() -> dialogWith("vqs_onekey_play") != null);
		assertEquals(View.VISIBLE, view(dialogWith("vqs_onekey_play"), "vqs_onekey_play").getVisibility());
	}

	@Test
	public void initTakesTheGameIdAndChannelFromTheGamesMetaData() {
		PackageInfo info = shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName());
		info.applicationInfo.metaData = new Bundle();
		// putInt checks that a numeric id, read back as an Integer, still becomes "1001".
		info.applicationInfo.metaData.putInt("VQS_GAMEID", 1001);
		info.applicationInfo.metaData.putString("VQS_CHANNEL", "demo");
		// init runs again because the call in @Before saw no meta-data.
		VqsManager.getInstance().init(game, loginListener, payListener);
		assertEquals("1001 demo", DeviceUtils.gameid + " " + DeviceUtils.channel);

	}

	@Test
	public void initOffersTheServersVersionOnlyToAnOlderApp() throws Exception {
		// The real sleep and one looper step let the version check from @Before answer, so an
		// absent dialog means no update was offered.
		Thread.sleep(1000);
		await(() -> true);
		assertNull(dialogWith("vqs_update_title_tv"));

		// "0.9" is lower than the server's VERSION, so this init must offer the update.
		shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).versionName = "0.9";
		VqsManager.getInstance().init(game, loginListener, payListener);
		await(() -> dialogWith("vqs_update_title_tv") != null);
		Dialog update = dialogWith("vqs_update_title_tv");
		assertEquals("发现新版本", ((TextView) view(update, "vqs_update_title_tv")).getText().toString());
		assertEquals(sdkserver.SdkServer.VERSION, ((TextView) view(update, "vqs_update_version_tv")).getText().toString());

		view(update, "vqs_update_update_tv").performClick();
		assertEquals(server.url + "download", started().getDataString());
	}

	@Test
	public void setGameInfoReportsTheRoleToGameGather() throws Exception {
		oneKeyPlay();
		String playerid = LoginManager.getInstance().getUserInfo().getPlayerid();
		VqsManager.getInstance().setGameInfo("r1", "阿强", "剑客", "30", "青龙帮", "999", "3", "Demo游戏", "双线1服");
		// The server keeps the role under the player id. Fields b to j carry setGameInfo's nine
		// arguments in order.
		await(() -> server.role(playerid) != null);
		JSONObject role = server.role(playerid);
		assertEquals("r1 阿强 剑客 30 青龙帮 999 3 Demo游戏 双线1服", String.join(" ", role.getString("b"), role.getString("c"),
				role.getString("d"), role.getString("e"), role.getString("f"), role.getString("g"), role.getString("h"),
				role.getString("i"), role.getString("j")));
	}

	@Test
	public void logOutTellsTheGameAndHidesTheFloatButtonWhichOnDestroyRemoves() {
		VqsManager.getInstance().setLogOutListerner(new LogOutListener() {
			public void LogOut(String message) {
				calls.add("LogOut " + message);
			}
		});
		oneKeyPlay();
		VqsManager.getInstance().LogOut();
		// Checked without await, so the logout callback must arrive during the LogOut call itself.
		assertEquals("LogOut success", calls.get(calls.size() - 1));
		assertEquals(View.GONE, floatButton().getVisibility());

		VqsManager.getInstance().onResume();
		VqsManager.getInstance().onPause();
		VqsManager.getInstance().onStop();
		// After onDestroy the float window is gone entirely, not just hidden.
		VqsManager.getInstance().onDestroy();
		assertNull(floatButton());
	}
}
