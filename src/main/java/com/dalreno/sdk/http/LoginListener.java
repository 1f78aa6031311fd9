/*
 * Callback interface for login results: success passes five strings, failure passes one message.
 */
package com.dalreno.sdk.http;

public interface LoginListener {
	public void LoginSuccess(String status, String userId, String userName,
			String loginTime, String sign);

	public void LoginFailure(String message);
}
