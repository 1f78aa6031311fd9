package com.dalreno.sdk;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;

public class VqsManagerTest extends SdkTestCase {

	@Test
	public void firstStartWithNoAccountShowsTheLoginDialogWithOneKeyPlay() {
		VqsManager.getInstance().login();
		await(() -> dialogWith("vqs_onekey_play") != null);
		assertEquals(View.VISIBLE, view(dialogWith("vqs_onekey_play"), "vqs_onekey_play").getVisibility());
	}
}
