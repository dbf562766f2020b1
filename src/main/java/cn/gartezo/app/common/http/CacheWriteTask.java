/*
 * Runs on the executor to store a successful JSON response in the disk cache, under the key
 * buildCacheKey makes from the callback's tag and request params. The file is overwritten with a
 * header and the response text. The store is then told the file's previous size, even if writing
 * failed.
 */
package cn.gartezo.app.common.http;

import cn.gartezo.app.common.DiskCache;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONObject;

final class CacheWriteTask implements Runnable {
	final ResponseCallback callback;
	final JSONObject       data;

	CacheWriteTask(final ResponseCallback callback, final JSONObject data) {
		this.callback = callback;
		this.data = data;
	}

	@Override
	public final void run() {
		RequestManager requestManager = callback.manager;
		String cacheKey = RequestManager.buildCacheKey(callback.tag, callback.params);
		DiskCache diskCache = RequestManager.cache;
		// The write time is whole seconds since the epoch, cast to int for the header.
		int now = (int) (System.currentTimeMillis() / 1000L);
		// entry is a header built from the write time, followed by the raw JSON response
		String content = DiskCache.EntryCodec.header(now) + data.toString();
		File file = diskCache.store.fileFor(cacheKey);
		// -1 marks a file that did not exist before this write.
		long oldSize = file.exists() ? file.length() : -1L;
		BufferedWriter writer = null;
		try {
			writer = new BufferedWriter(new FileWriter(file), 1024);
			writer.write(content);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (writer != null) {
				try {
					try {
						writer.flush();
					} finally {
						writer.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// This runs in finally, so the store records the write on the failure path as well.
			DiskCache.FileStore.recordWrite(diskCache.store, file, oldSize);
		}
	}
}
