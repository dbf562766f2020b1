/*
 * Handles the JSON response of one doRequest call. It splits the response into status and data,
 * updates the shared Paging and delivers the result to the manager's listener. When caching was
 * requested and data is not empty, it queues a CacheWriteTask. On a failed request it reports
 * onNoNetwork and shows a toast saying whether the device is offline or the request failed. Once
 * the manager is cancelled, both paths only log.
 */
package cn.gartezo.app.common.http;

import cn.gartezo.app.R;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.Paging;

import java.util.Map;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONObject;

final class ResponseCallback extends JsonCallback {
	final RequestManager manager;
	final String         tag;
	final Paging         paging;
	/**
	 * Set from doRequest's shouldCache; it decides whether responses are written to the disk
	 * cache.
	 */
	final boolean        cacheFirst;
	/**
	 * The map as sent, paging fields included, which CacheWriteTask hashes with tag into the cache
	 * key.
	 */
	final Map            params;

	ResponseCallback(final RequestManager manager, final String tag, final Paging paging, final boolean shouldCache, final Map params) {
		this.manager = manager;
		this.tag = tag;
		this.paging = paging;
		this.cacheFirst = shouldCache;
		this.params = params;
	}

	@Override
	public final void onResponse(final Object response, final int id) {
		final JSONObject jsonObject = (JSONObject) response;
		if (manager.listener != null) {
			JSONArray dataArray = new JSONArray();
			try {
				// A response without a status object throws here and is dropped after logging.
				ApiResult status = new ApiResult(jsonObject.getJSONObject("status"));
				if (jsonObject.has("data")) {
					Object data = jsonObject.get("data");
					if (data instanceof JSONObject) {
						dataArray.put(data);
					} else if (data instanceof JSONArray) {
						dataArray = (JSONArray) data;
					}
				}
				if (paging != null) {
					// Example: startIndex 0 gives isRefresh true, marking a first-page load.
					paging.isRefresh = paging.startIndex == 0;
					// An empty page marks the end and leaves paging where it is; otherwise advance
					// moves on to the next page.
					if (dataArray.length() == 0) {
						paging.isEnd = true;
					} else {
						paging.isEnd = false;
						paging.advance();
					}
				}
				manager.listener.onData(tag, status, dataArray, paging);
				// Empty results are never cached, so an earlier cached copy stays in place.
				if (cacheFirst && dataArray.length() > 0) {
					RequestManager.executor.execute(new CacheWriteTask(this, jsonObject));
				}
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public final void onError(final Call call, final Exception e, final int id) {
		if (manager.listener != null) {
			// Listeners get the same onNoNetwork call whether the device is offline or the request
			// itself failed; only the toast text differs.
			manager.listener.onNoNetwork(tag);
			if (RequestManager.hasNetwork()) {
				ToastUtils.showShortToast(RequestManager.app.getString(R.string.network_error));
			} else {
				ToastUtils.showShortToast(RequestManager.app.getString(R.string.no_network));
			}
		}
		e.printStackTrace();
	}
}
