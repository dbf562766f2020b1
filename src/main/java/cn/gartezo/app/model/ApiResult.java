/*
 * Carries the status code and message of an API reply; a missing code reads as 0 and a missing msg
 * as an empty string.
 */
package cn.gartezo.app.model;

import org.json.JSONObject;

/**
 * API执行结果
 * 
 */
public final class ApiResult {
	public int code;
	public String message;

	public ApiResult() {
	}

	public ApiResult(JSONObject json) {
		this.code = json.optInt("code", 0);
		this.message = json.optString("msg");
	}
}
