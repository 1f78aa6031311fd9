/*
 * Receives the outcome of a HttpManger post; in the shown code onFailure always gets an empty
 * string.
 */
package com.dalreno.sdk.http;

/**
 * 基础回调
 * 
 */
public interface HttpCallBackInterface {

	public void onSuccess(String result);

	public void onFailure(String errorID);
}
