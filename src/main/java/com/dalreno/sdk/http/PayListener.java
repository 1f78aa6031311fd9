/*
 * Callback interface with success, failure and cancel outcomes, each passing one message string.
 */
package com.dalreno.sdk.http;

public interface PayListener {
	public void PaySuccess(String message);

	public void PayFailure(String message);

	public void PayCancel(String message);
}
