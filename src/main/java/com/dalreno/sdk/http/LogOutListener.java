/*
 * Callback interface whose single method delivers a logout notice as a message string.
 */
package com.dalreno.sdk.http;

public interface LogOutListener {
	public void LogOut(String message);
}
