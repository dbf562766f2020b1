/*
 * Main-thread runnable that hands a CacheLoadTask's status and data to the manager's listener,
 * along with that task's URL and paging.
 */
package cn.gartezo.app.common.http;

import cn.gartezo.app.model.ApiResult;

import org.json.JSONArray;

final class DataDeliveryTask implements Runnable {
	final CacheLoadTask cacheLoadTask;
	final ApiResult     result;
	final JSONArray     data;

	DataDeliveryTask(final CacheLoadTask cacheLoadTask, final ApiResult result, final JSONArray data) {
		this.cacheLoadTask = cacheLoadTask;
		this.result = result;
		this.data = data;
	}

	@Override
	public final void run() {
		// Exceptions are only logged, including onData's JSONException and the
		// NullPointerException raised when cancel has already cleared the listener.
		try {
			cacheLoadTask.manager.listener.onData(cacheLoadTask.url, result, data, cacheLoadTask.paging);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
