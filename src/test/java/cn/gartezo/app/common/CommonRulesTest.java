package cn.gartezo.app.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

/** GeoHash, the feed's friendly times, the disk cache's entry header and totals, and a file's md5. */
public class CommonRulesTest {

	/** The update check compares this with the server's 32-digit md5 of the APK; a leading zero digit stays. */
	@Test
	public void fileMd5KeepsLeadingZeros() throws Exception {
		java.io.File apk = java.io.File.createTempFile("update", ".apk");
		java.nio.file.Files.write(apk.toPath(), "apk-13".getBytes("UTF-8"));
		assertEquals("0f88144c31d70b055f04410b0a6d6030", Md5Utils.md5OfFile(apk));
		apk.delete();
	}

	@Test
	public void geoHashEncodesLongitudeFirstInBase32() {
		assertEquals("u4pruydqqvj8", GeoHash.encode(57.64911, 10.40744));
		assertEquals("wx4g0ec19x3d", GeoHash.encode(39.92324, 116.3906));
	}

	@Test
	public void friendlyTimeCountsMinutesHoursAndDays() {
		Calendar now = Calendar.getInstance();
		assertEquals("刚刚", DateUtils.friendlyTime(new Date(now.getTimeInMillis() - 60000)));
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_YEAR, -1);
		yesterday.set(Calendar.HOUR_OF_DAY, 8);
		yesterday.set(Calendar.MINUTE, 5);
		if (yesterday.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
			assertEquals("昨天 08:05", DateUtils.friendlyTime(yesterday.getTime()));
		}
		Calendar lastYear = Calendar.getInstance();
		lastYear.set(now.get(Calendar.YEAR) - 1, Calendar.MARCH, 4);
		assertEquals((now.get(Calendar.YEAR) - 1) + "-03-04", DateUtils.friendlyTime(lastYear.getTime()));
	}

	/** A cached answer written again replaces its entry: the store counts it once, at its new size. */
	@Test
	public void rewrittenCacheEntryIsCountedOnce() throws Exception {
		DiskCache.FileStore store = new DiskCache.FileStore(java.nio.file.Files.createTempDirectory("cache").toFile());
		// the store counts the files already there on a thread of its own
		Thread.sleep(200);
		java.io.File file = store.fileFor("/homePage");
		java.nio.file.Files.write(file.toPath(), new byte[100]);
		DiskCache.FileStore.recordWrite(store, file, -1);
		java.nio.file.Files.write(file.toPath(), new byte[40]);
		DiskCache.FileStore.recordWrite(store, file, 100);
		assertEquals(40, store.totalSize.get());
		assertEquals(1, store.fileCount.get());
	}

	@Test
	public void cacheEntriesExpireAfterTheirTimeoutAndHeaderlessOnesNever() {
		byte[] fresh = (DiskCache.EntryCodec.header(60) + "{}").getBytes();
		assertTrue(DiskCache.EntryCodec.hasHeader(fresh));
		assertEquals(false, DiskCache.EntryCodec.isExpired(fresh, 60));
		byte[] old = ("0000000001000-60 {}").getBytes();
		assertTrue(DiskCache.EntryCodec.isExpired(old, 60));
		assertEquals(false, DiskCache.EntryCodec.isExpired("{\"a\":1}".getBytes(), 60));
	}
}
