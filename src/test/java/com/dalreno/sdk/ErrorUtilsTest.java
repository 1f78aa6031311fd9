/*
 * Checks how ErrorUtils.Error and HybridError.Error turn a code into a toast. A known code becomes
 * its message, while an unknown code or any other text is shown unchanged.
 */
package com.dalreno.sdk;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.dalreno.sdk.hybrid.HybridError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ErrorUtilsTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Each helper reads the newest toast, so every assertion must follow its own call.
	 */
	private String error(String code) {
		ErrorUtils.Error(context, code);
		return ShadowToast.getTextOfLatestToast();
	}

	private String hybridError(String code) {
		HybridError.Error(context, code);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void serverCodesBecomeTheirMessagesAndOtherTextShowsAsItIs() {
		assertEquals("网络链接失败", error("404"));
		assertEquals("平台币不足", error("710261"));
		// An empty code is shown as "error".
		assertEquals("error", error(""));
		assertEquals("710299", error("710299"));
		assertEquals("账号被冻结", error("账号被冻结"));

		assertEquals("验签未通过", hybridError("10010"));
		assertEquals("10099", hybridError("10099"));
		assertEquals("渠道维护中", hybridError("渠道维护中"));
	}
}
