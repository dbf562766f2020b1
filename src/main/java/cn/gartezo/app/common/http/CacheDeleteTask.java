/*
 * Runnable that deletes the file holding one cache key's entry in the disk cache shared through
 * RequestManager.
 */
package cn.gartezo.app.common.http;

import java.io.File;

public final class CacheDeleteTask implements Runnable {
	final RequestManager manager;
	final String         key;

	public CacheDeleteTask(RequestManager requestManager, String cacheKey) {
		this.manager = requestManager;
		this.key = cacheKey;
	}

	@Override
	public final void run() {
		File file = RequestManager.cache.store.getFile(key);
		// The boolean result is ignored, so a missing file passes silently.
		file.delete();
	}
}
