/*
 * Runs on the executor to read one cached response, unwrap its data into a JSONArray and post it
 * to the listener on the main thread. If the entry is overdue, it then messages the manager's
 * handler, which reports either that the cache was loaded or that there is no network. The Paging
 * passed in is shared with the caller and is advanced when cached rows are delivered.
 */
package cn.gartezo.app.common.http;

import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.Paging;

import android.os.Handler;
import android.os.Message;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class CacheLoadTask implements Runnable {
	final RequestManager manager;
	final String key;
	final int    method;
	final Paging paging;
	final String url;

	CacheLoadTask(final RequestManager manager, final String cacheKey, final int httpMethod, final Paging loadedPaging, final String originUrl) {
		this.manager = manager;
		this.key = cacheKey;
		this.method = httpMethod;
		this.paging = loadedPaging;
		this.url = originUrl;
	}

	@Override
	public final void run() {

		Map<String, Object> cache = RequestManager.cache.load(key, method);
		boolean overdue = (Boolean) cache.get("overdue");
		JSONObject cacheData = (JSONObject) cache.get("data");

		JSONArray data = new JSONArray();

		if (cacheData != null) {
			ApiResult status = new ApiResult(cacheData.optJSONObject("status"));
			JSONObject jsonObject = cacheData.optJSONObject("data");
			// A single object under data becomes a one-element array and an array is used as is;
			// anything else leaves data empty, and nothing is delivered.
			if (jsonObject == null) {
				JSONArray array = cacheData.optJSONArray("data");
				if (array != null) {
					data = array;
				}
			} else {
				data.put(jsonObject);
			}
			if (data.length() > 0) {
				if (paging != null) {
					// isRefresh marks the first page (startIndex 0); cached data never marks the
					// end of the list.
					paging.isRefresh = paging.startIndex == 0;
					paging.isEnd = false;
					paging.advance();
				}
				RequestManager.mainHandler.post(new DataDeliveryTask(this, status, data));
			}
		}

		final Handler handler = manager.handler;
		// The handler is null once the manager is cancelled, and then no message is sent.
		if (overdue && handler != null) {
			Message msg = handler.obtainMessage();
			// hasData tells the listener whether cached rows were already shown for this URL.
			CallbackPayload payload = new CallbackPayload(url, data.length() > 0);
			msg.obj = payload;
			if (RequestManager.hasNetwork()) {
				msg.what = 1;
			} else {
				msg.what = 2;
			}
			handler.sendMessage(msg);
		}
	}
}
