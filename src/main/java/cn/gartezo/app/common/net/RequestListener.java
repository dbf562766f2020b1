/*
 * Callbacks that a RequestHelper's context implements: each response gives one success or failure
 * call, then a finish call with the same key and outcome.
 */
package cn.gartezo.app.common.net;

import cn.gartezo.app.api.ApiCallback;
import cn.gartezo.app.api.ApiRequest;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Results of RequestHelper.request, delivered on the main thread.
 */
public interface RequestListener {

	void onRequestSuccess(String url, ApiRequest request, JSONArray array, ApiCallback callback) throws JSONException;

	void onRequestFailure(String statusCode);

	void onRequestFinish(String engineName, boolean success);
}
