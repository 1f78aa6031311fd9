/*
 * Converts text to and from UTF-8 Base64. It also builds a request body from a JSON object of the
 * parameters, Base64-encoded and then gzip-compressed.
 */
package com.dalreno.sdk.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;

/**
 * 请求与应答的编码：UTF-8文字的Base64
 */
public class Encrypt {

	public static String encode(String text) {
		return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}

	public static String decode(String text) {
		return new String(Base64.decode(text, Base64.DEFAULT), StandardCharsets.UTF_8);
	}

	/** 参数依次放入a..j，编码后gzip压缩作为请求体 */
	public static HttpEntity encryptWithABC(String... parameter) {
		String s = JsonUtils.String2JsonABC(parameter).toString();
		// Base64 output is pure ASCII, so getBytes() gives the same bytes under any default
		// charset.
		return new ByteArrayEntity(ZipUtils.compress(encode(s).getBytes()));
	}
}
