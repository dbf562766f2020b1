/*
 * Front end for one screen's API calls: loadCached reads a disk-cached response on a pool thread,
 * and doRequest sends a GET or POST through OkHttpUtils; results reach a ResultListener. Delivery
 * goes through ResponseCallback, the cache tasks and ResultHandler, which share static state: the
 * application, the disk cache, a main-thread handler and the executor. Requests are tagged with
 * the listener's class name so cancel can abort them. After cancel, the listener and handler are
 * null, so the manager must not be reused.
 */
package cn.gartezo.app.common.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.gartezo.app.MyApplication;
import cn.gartezo.app.common.DiskCache;
import cn.gartezo.app.common.Md5Utils;
import cn.gartezo.app.common.Paths;
import cn.gartezo.app.model.Paging;

import com.zhy.http.okhttp.OkHttpUtils;

import in.srain.cube.util.NetworkStatusManager;
import in.srain.cube.views.ptr.util.PtrCLog;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class RequestManager {
	/**
	 * Values for the httpMethod arguments; doRequest sends nothing for any other value.
	 */
	public static final class RequestMethod {
		public static final int GET  = 1;
		public static final int POST = 2;

		private static final int[] VALUES = new int[]{
				GET,
				POST,
		};

		protected RequestMethod() {
		}

		/**
		 * Returns a copy, so callers cannot change the shared array.
		 */
		public static int[] values() {
			return VALUES.clone();
		}
	}

	final static MyApplication app           = MyApplication.getInstance();
	final static NetworkStatusManager networkStatus = NetworkStatusManager.getInstance();
	/**
	 * Shared by every manager and cache task, so the cache is opened once per process.
	 */
	final static DiskCache cache         = DiskCache.open(Paths.cache, "file");
	final static Handler    mainHandler  = new Handler(Looper.getMainLooper());
	/**
	 * Unbounded pool that runs cache reads and writes off the calling thread.
	 */
	public final static ExecutorService executor = Executors.newCachedThreadPool();

	ResultHandler  handler;
	ResultListener listener;

	public RequestManager(final ResultListener resultListener) {
		this.listener = resultListener;
		this.handler = new ResultHandler(resultListener);
	}

	/**
	 * Bound to the looper of the thread that creates the manager. It holds the listener weakly and
	 * drops messages once the listener is gone. what 1 reports cache loaded, and what 2 reports no
	 * network.
	 */
	static final class ResultHandler extends Handler {
		private final WeakReference<ResultListener> listener;

		public ResultHandler(final ResultListener resultHandler) {
			this.listener = new WeakReference<>(resultHandler);
		}

		@Override
		public final void handleMessage(final Message msg) {
			ResultListener resultListener = listener.get();
			if (resultListener != null) {
				CallbackPayload payload = (CallbackPayload) msg.obj;
				switch (msg.what) {
				case 1:
					resultListener.onCacheLoaded(payload.tag, payload.hasData);
					break;
				case 2:
					resultListener.onNoNetwork(payload.tag);
				}
			}
		}
	}

	/**
	 * Paging fields are put into params (a caller's map is changed) before hashing, the way
	 * doRequest adds them; e.g. startIndex 0 and pageSize 20 become "0" and "20".
	 */
	public final void loadCached(final String url, final Map<String, String> params, final Paging paging, final int httpMethod) {
		Map<String, String> ps;
		if (params == null) {
			ps = new HashMap<>();
		} else {
			ps = params;
		}

		if (paging != null) {
			ps.put("startIndex", paging.startIndex + "");
			ps.put("pageSize", paging.pageSize + "");
		}
		final String cacheKey = buildCacheKey(url, ps);
		RequestManager.executor.execute(new CacheLoadTask(this, cacheKey, httpMethod, paging, url));
	}

	public final void requestNoParams(final String url, final String tag, final Paging paging, final int httpMethod, final boolean isSave) {
		// A fresh mutable map is passed because doRequest writes paging entries into it.
		doRequest(url, new HashMap<String, String>(), tag, paging, httpMethod, isSave);
	}

	/**
	 * params must be mutable, and non-null when paging is given; the same map goes to
	 * ResponseCallback and so into the cache key.
	 */
	public final void doRequest(final String url, final Map<String, String> params, final String tag, final Paging paging, final int httpMethod, final boolean shouldCache) {
		// The logged URL is the bare path, before any query string is added.
		PtrCLog.d("teamclub", ApiUrl.toApiUrl(url));

		if (paging != null) {
			params.put("startIndex", paging.startIndex + "");
			params.put("pageSize", paging.pageSize + "");
		}

		ResponseCallback callback = new ResponseCallback(this, tag, paging, shouldCache, params);

		switch (httpMethod) {
			case RequestMethod.GET: {
				String pageUrl = url;
				// the params (paging included, put above) go into the query string
				if (params != null && !params.isEmpty()) {
					StringBuilder sb = new StringBuilder(url);
					for (Map.Entry<String, String> param : params.entrySet()) {
						// Example: /feed with startIndex 0 and pageSize 20 becomes
						// /feed?startIndex=0&pageSize=20, in HashMap order; a URL that already has
						// ? gets & instead.
						sb.append(sb.indexOf("?") < 0 ? "?" : "&");
						sb.append(Uri.encode(param.getKey())).append("=").append(Uri.encode(param.getValue() == null ? "" : param.getValue()));
					}
					pageUrl = sb.toString();
				}
				OkHttpUtils.get()
						.url(ApiUrl.toApiUrl(pageUrl))
						.headers(DeviceHeaders.headers)
						.tag(listener.getClass().getName())
						.build()
						.execute(callback);
				break;
			}
			case RequestMethod.POST: {
				if (params != null && !params.isEmpty()) {
					for (String key : params.keySet()) {
						// Null values become empty strings before they are sent as form fields;
						// replacing a value does not change the map's structure while it is being
						// iterated.
						if (params.get(key) == null) {
							params.put(key, "");
						}
					}
				}
				OkHttpUtils.post()
						.url(ApiUrl.toApiUrl(url))
						.params(params)
						.headers(DeviceHeaders.headers)
						.tag(listener.getClass().getName())
						.build()
						.execute(callback);
				break;
			}
		}
	}

	// NetworkStatusManager learns the state from the connectivity broadcast; until the first one
	// arrives, ask the system directly
	static boolean hasNetwork() {
		NetworkInfo info = networkStatus.getNetworkInfo();
		if (info == null) {
			info = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		}
		// False when no network is known or the active one is not connected.
		return info != null && info.isConnected();
	}

	// cache key is the MD5 of url, params and the current user
	public static String buildCacheKey(final String url, final Map<String, String> params) {
		StringBuilder sb = new StringBuilder(url == null ? "" : url);
		if (params != null && !params.isEmpty()) {
			// Params go in as Map.toString, e.g. {pageSize=20, startIndex=0}, so the key depends
			// on the map's iteration order; a null url counts as empty.
			sb.append(params.toString());
		}
		sb.append(app.userId);
		return Md5Utils.md5(sb.toString());
	}

	/**
	 * Aborts the calls tagged with this listener's class, drops pending handler messages and
	 * clears both references, so late callbacks do nothing; a later GET or POST on this manager
	 * throws.
	 */
	public final void cancel() {
		OkHttpUtils.getInstance().cancelTag(listener.getClass().getName());
		listener = null;
		handler.removeMessages(1);
		handler.removeMessages(2);
		handler.listener.clear();
		handler = null;
	}
}
