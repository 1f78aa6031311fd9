/*
 * Checks the channel login and channel pay calls of HybridHttp against the test server. Setting
 * the static CHANNEL switches Login to a server check, which reports success, a closed account, or
 * a missing signature. OtherPay turns a refused order, or an order that cannot reach its pay
 * address, into a pay failure on the listener.
 */
package com.dalreno.sdk.hybrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalreno.sdk.SdkTestCase;

import org.junit.After;
import org.junit.Test;

import sdkserver.SdkServer;

public class HybridHttpTest extends SdkTestCase {

	/**
	 * CHANNEL is static, so it is blanked after every test to keep a set channel from reaching the
	 * other test classes.
	 */
	@After
	public void noChannel() {
		HybridHttp.CHANNEL = "";
	}

	@Test
	public void aChannelLoginIsCheckedByTheServer() {
		HybridHttp.CHANNEL = "ch1";
		HybridHttp.Login(game, "u1", "name1", "sig1", loginListener);
		await(() -> !calls.isEmpty());
		// The channel and an underscore are put before the user id, so "u1" under "ch1" comes back
		// as ch1_u1 in both fields the listener reports.
		assertEquals("LoginSuccess success ch1_u1 ch1_u1", calls.get(0));

		calls.clear();
		// Closing the prefixed id on the server, not the bare "u2", is what makes this second
		// login fail with a reason.
		SdkServer.closed.add("ch1_u2");
		HybridHttp.Login(game, "u2", "name2", "sig2", loginListener);
		await(() -> !calls.isEmpty());
		assertEquals("LoginFailure closed", calls.get(0));

		calls.clear();
		// An empty signature stops the login before any listener call, so only a toast appears and
		// calls must stay empty.
		HybridHttp.Login(game, "u1", "name1", "", loginListener);
		await(() -> "第三方融合未上传验签".equals(toast()));
		assertTrue(calls.isEmpty());
	}

	@Test
	public void aRefusedOrFailedChannelOrderIsAPayFailure() {
		HybridHttp.CHANNEL = "ch1";
		// An empty order number is refused: the listener gets a failure and the toast carries the
		// refusal text.
		HybridHttp.OtherPay(game, "u1", "600", "60钻石", "", "custom");
		await(() -> !calls.isEmpty());
		assertEquals("PayFailure 充值失败1", calls.get(0));
		assertEquals("未上传商家订单号", toast());

		calls.clear();
		// Pointing the pay address at port 1 on loopback makes the request itself fail, and the
		// listener then gets a failure with an empty message.
		HybridHttp.INTERFACE_PAY = "http://127.0.0.1:1/channel/pay";
		HybridHttp.OtherPay(game, "u1", "600", "60钻石", "o1", "custom");
		await(() -> !calls.isEmpty());
		assertEquals("PayFailure ", calls.get(0));
	}
}
