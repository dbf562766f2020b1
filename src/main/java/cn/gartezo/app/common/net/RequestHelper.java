/*
 * Adapts RequestParams-based calls to RequestManager. request flattens the params into a string
 * map, stores the request and its callback under apiName, may show a loading window, then sends.
 * onData and onNoNetwork take the stored entries back out by the url string they receive, clear
 * the loading window and forward the outcome to the context, but only when the context implements
 * RequestListener. Both maps are keyed by name, so a second request under the same name replaces
 * the first one's entries.
 */
package cn.gartezo.app.common.net;

import android.app.Activity;
import android.content.Context;

import cn.gartezo.app.api.ApiCallback;
import cn.gartezo.app.api.ApiRequest;
import cn.gartezo.app.common.LoadingHelper;
import cn.gartezo.app.common.http.RequestManager;
import cn.gartezo.app.common.http.ResultListener;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.Paging;

import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The older request API (BasePillTitleActivity). It sends through RequestManager and reports to
 * the context, when that is a RequestListener.
 */
public final class RequestHelper implements ResultListener {

	public enum Method {
		Get, Post
	}

	private final Context context;
	private final RequestManager manager;
	private final Map<String, ApiRequest> requests = new HashMap<>();
	private final Map<String, ApiCallback> callbacks = new HashMap<>();
	private LoadingHelper.LoadingWindow loading;

	public RequestHelper(Context context) {
		this.context = context;
		this.manager = new RequestManager(this);
	}

	/**
	 * @param apiName the name the result is reported under
	 */
	public void request(String url, RequestParams params, String apiName, ApiCallback callback, Method method, boolean showLoading) {
		Map<String, String> map = toMap(params);
		requests.put(apiName, new ApiRequest(url, map));
		callbacks.put(apiName, callback);
		// At most one loading window exists: while one is showing, later requests reuse it, and
		// the first result of any request dismisses it.
		if (showLoading && context instanceof Activity && loading == null) {
			loading = new LoadingHelper().createLoading((Activity) context, null, false);
			LoadingHelper.showLoading((Activity) context, loading, null);
		}
		manager.doRequest(url, map, apiName, null,
				method == Method.Post ? RequestManager.RequestMethod.POST : RequestManager.RequestMethod.GET, false);
	}

	// RequestParams prints itself as a query string, key=value&key=value, with nothing escaped: a
	// piece that starts with no key of params is the rest of the value before it (which held a '&').
	private static Map<String, String> toMap(RequestParams params) {
		Map<String, String> map = new HashMap<>();
		if (params != null) {
			String key = null;
			// Limit -1 keeps trailing empty pieces. A piece is a new pair only if the text before
			// '=' is a key of params, and any other piece is glued back onto the previous value,
			// e.g. pieces "a=x", "y", "b=1" give a="x&y" and b="1". A key-less piece before the
			// first pair is dropped.
			for (String pair : params.toString().split("&", -1)) {
				int i = pair.indexOf('=');
				if (i > 0 && params.has(pair.substring(0, i))) {
					key = pair.substring(0, i);
					map.put(key, pair.substring(i + 1));
				} else if (key != null) {
					map.put(key, map.get(key) + "&" + pair);
				}
			}
		}
		return map;
	}

	@Override
	public void onData(String url, ApiResult status, JSONArray data, Paging paging) throws JSONException {
		LoadingHelper.dismissSafely(loading);
		loading = null;
		// Only status code 30001 counts as success; any other code goes to onRequestFailure as its
		// decimal text.
		boolean success = status.code == 30001;
		if (context instanceof RequestListener) {
			RequestListener listener = (RequestListener) context;
			if (success) {
				listener.onRequestSuccess(url, requests.remove(url), data, callbacks.remove(url));
			} else {
				listener.onRequestFailure(String.valueOf(status.code));
			}
			// Finish comes after the success or failure call in both cases.
			listener.onRequestFinish(url, success);
		}
	}

	@Override
	public void onNoNetwork(String url) {
		LoadingHelper.dismissSafely(loading);
		loading = null;
		requests.remove(url);
		callbacks.remove(url);
		// With no network, the failure is reported with an empty status code, followed by finish
		// with false.
		if (context instanceof RequestListener) {
			((RequestListener) context).onRequestFailure("");
			((RequestListener) context).onRequestFinish(url, false);
		}
	}

	@Override
	public void onCacheLoaded(String url, boolean hasData) {
	}
}
