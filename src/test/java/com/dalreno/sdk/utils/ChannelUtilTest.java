/*
 * Checks that ChannelUtil.getChannelId takes the channel id from the end of the file named by its
 * first argument's getPackageCodePath, and returns the given default when that end holds none.
 */
package com.dalreno.sdk.utils;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class ChannelUtilTest {

	/** an apk whose last 20 bytes are given */
	private static Object apkEndingWith(String tail) throws Exception {
		final File apk = File.createTempFile("game", ".apk");
		apk.deleteOnExit();
		Files.write(apk.toPath(), ("PK apk body " + tail).getBytes("UTF-8"));
		return new Object() {
			public String getPackageCodePath() {
				return apk.getPath();
			}
		};
	}

	@Test
	public void theChannelWrittenIntoTheApksTailWinsOverTheDefault() throws Exception {
		// Both tails are exactly 20 bytes: the first has 7788 after a fixed prefix and is padded
		// with spaces, which the expected id does not include.
		assertEquals("7788", ChannelUtil.getChannelId(apkEndingWith("VQSQD7788           "), "demo"));
		assertEquals("demo", ChannelUtil.getChannelId(apkEndingWith("no channel declared."), "demo"));
	}
}
