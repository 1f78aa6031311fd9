/*
 * Splits the raw result on ";" and keeps only the text between "={" and the last "}" of its
 * resultStatus part. For example, "resultStatus={abc};memo={}" gives "abc". With no such part,
 * getResultStatus answers null.
 */
package com.dalreno.sdk.pay;

/**
 * 解析支付结果 resultStatus={..};result={..};memo={..}
 */
public class PayResult {
	private String resultStatus;

	public PayResult(String rawResult) {
		for (String resultParam : rawResult.split(";")) {
			if (resultParam.startsWith("resultStatus")) {
				resultStatus = getValue(resultParam, "resultStatus");
			}
		}
	}

	private String getValue(String content, String key) {
		String prefix = key + "={";
		return content.substring(content.indexOf(prefix) + prefix.length(), content.lastIndexOf("}"));
	}

	public String getResultStatus() {
		return resultStatus;
	}
}
