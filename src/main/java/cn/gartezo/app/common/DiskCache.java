/*
 * Stores JSON entries as files in a cache directory, with one DiskCache per directory and process
 * id. EntryCodec.header builds the prefix that load expects: a 13-digit millisecond time, a '-',
 * the timeout seconds and a space. FileStore.recordWrite keeps running totals of file count and
 * bytes, and evicts the least recently stamped files once the 50,000,000-byte limit would be
 * passed. load reads a file back, decides from the header time whether it is overdue against the
 * caller's timeout, and parses the remainder as a JSONObject. FileStore counts the existing files
 * on a background thread started by its constructor.
 */
package cn.gartezo.app.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

public final class DiskCache {
    /**
     * Keyed by absolute directory path plus '_' and the process id, so each process opens its own
     * DiskCache for a directory.
     */
    private static Map<String, DiskCache> instances = new HashMap<String, DiskCache>();
    private DiskCache(File file) {
        // Creates the directory tree on first use; if mkdirs fails, construction ends with a
        // RuntimeException.
        if (!file.exists()) {
            if (!file.mkdirs()) {
                throw new RuntimeException("can't make dirs in " + file.getAbsolutePath());
            }
        }
        store = new FileStore(file);
    }
    public FileStore store;
    public static DiskCache open(String cacheDir, String subdir) {
        File file = new File(cacheDir, subdir);
        // Lookup and insert build the same key, because the string form of getAbsoluteFile equals
        // getAbsolutePath.
        DiskCache cache = instances.get(file.getAbsoluteFile() + processSuffix());
        if (cache == null) {
            cache = new DiskCache(file);
            instances.put(file.getAbsolutePath() + processSuffix(), cache);
        }
        return cache;
    }
    private static String processSuffix() {
        return "_" + android.os.Process.myPid();
    }

    // 缓存条目头部格式：13位时间戳 + "-" + 超时秒数 + " "
    public static final class EntryCodec {
        /**
         * Returns true only when the bytes carry a header and the current time is past the header
         * time plus timeoutSeconds. For example, time 1000000000000 with timeout 60 expires after
         * 1000000060000 ms. Bytes without a header never count as expired.
         */
        static boolean isExpired(byte[] bytes, int timeoutSeconds) {
            String[] pair = null;
            if (hasHeader(bytes)) {
                pair = new String[2];
                pair[0] = new String(copyRange(bytes, 0, 13));
                pair[1] = new String(
                        copyRange(bytes, 14, indexOfSpace(bytes)));
            }

            if (pair != null) {
                String timeoutStr = pair[0];
                // Strips the zero padding that header adds to times shorter than 13 digits.
                while (timeoutStr.startsWith("0")) {
                    timeoutStr = timeoutStr.substring(1, timeoutStr.length());
                }
                long time = Long.valueOf(timeoutStr);
                if (System.currentTimeMillis() > time + timeoutSeconds * 1000L)
                    return true;
            }
            return false;
        }

        static boolean hasHeader(byte[] bytes) {
            // A header needs more than 15 bytes, a '-' at index 13 right after the 13-digit time,
            // and a first space after index 14, so at least one timeout digit sits between them.
            return bytes != null && bytes.length > 15 && bytes[13] == '-'
                    && indexOfSpace(bytes) > 14;
        }
        private static int indexOfSpace(byte[] bytes) {
            for (int i = 0; i < bytes.length; i++) {
                byte b = bytes[i];
                if (b == ' ') {
                    return i;
                }
            }
            return -1;
        }
        private static byte[] copyRange(byte[] original, int from, int to) {
            // Copies the bytes from 'from' up to 'to', exclusive; when 'to' passes the array end,
            // the tail of the copy stays zero-filled.
            int newLength = to - from;
            if (newLength < 0)
                throw new IllegalArgumentException(from + " > " + to);
            byte[] copy = new byte[newLength];
            System.arraycopy(original, from, copy, 0,
                    Math.min(original.length - from, newLength));
            return copy;
        }
        public static String header(int timeoutSeconds) {
            // Left-pads the millisecond time with zeros to 13 digits so isExpired can slice it at
            // fixed offsets; a timeout of 300 yields the 13 digits, then "-300 ".
            String time = System.currentTimeMillis() + "";
            while (time.length() < 13) {
                time = "0" + time;
            }
            return time + "-" + timeoutSeconds + " ";
        }
    }

    public static final class FileStore {
        /**
         * Last-use time per file, the values evictOldest scans for the oldest; synchronized
         * because the startup scan thread and callers both write it.
         */
        final Map<File, Long> fileTimes = Collections
                .synchronizedMap(new HashMap<File, Long>());
        protected File directory;
        private final long maxSize;
        private final int maxCount;
        /**
         * Running byte and file totals, filled in by the startup scan and adjusted by recordWrite.
         */
        final AtomicLong totalSize;
        final AtomicInteger fileCount;
        /**
         * Call this after writing the file, with the length the file had before (-1 when it did
         * not exist): a rewritten entry leaves the totals first. It evicts the oldest entries until
         * one more file and its size fit, then stamps the file as newest.
         */
        public static void recordWrite(FileStore cacheStore, File file, long oldSize) {
            if (oldSize >= 0) {
                cacheStore.totalSize.addAndGet(-oldSize);
                cacheStore.fileCount.addAndGet(-1);
                cacheStore.fileTimes.remove(file);
            }
            int count = cacheStore.fileCount.get();
            // maxCount is Integer.MAX_VALUE, so this count loop does not evict at reachable
            // counts; the size loop below does the evicting.
            while (count + 1 > cacheStore.maxCount) {
                long size = cacheStore.evictOldest();
                cacheStore.totalSize.addAndGet(-size);
                count = cacheStore.fileCount.addAndGet(-1);
            }
            cacheStore.fileCount.addAndGet(1);
            long fileSize = file.length();
            long totalSize = cacheStore.totalSize.get();
            // Evicts the least recently stamped files until the new file fits; for example, a
            // total of 49,900,000 and a 200,000-byte file evict until the total is at most
            // 49,800,000.
            while (totalSize + fileSize > cacheStore.maxSize) {
                long size = cacheStore.evictOldest();
                totalSize = cacheStore.totalSize.addAndGet(-size);
            }
            cacheStore.totalSize.addAndGet(fileSize);
            Long now = System.currentTimeMillis();
            // The same stamp goes on disk and into fileTimes, marking the file as newest for
            // evictOldest.
            file.setLastModified(now);
            cacheStore.fileTimes.put(file, now);
        }
        FileStore(File directory2) {
            directory = directory2;
            maxCount = Integer.MAX_VALUE;
            // Fixed limits: no practical file-count cap and a 50,000,000-byte size cap.
            maxSize = 50000000L;
            totalSize = new AtomicLong();
            fileCount = new AtomicInteger();
            // Scans the directory off the calling thread; until the scan finishes, the totals stay
            // at their initial zero.
            new Thread(new Runnable() {
                public void run() {
                    int fileCount = 0;
                    int totalSize = 0;
                    File[] files = directory.listFiles();
                    if (files != null) {
                        for (File f : files) {
                            totalSize += f.length();
                            fileCount++;
                            fileTimes.put(f, f.lastModified());
                        }
                        FileStore.this.totalSize.set(totalSize);
                        FileStore.this.fileCount.set(fileCount);
                    }
                }
            }).start();
        }
        public final File getFile(String key) {
            // Fetching through getFile counts as a use and stamps the file as newest, which delays
            // its eviction; fileFor resolves the same path without stamping.
            File file = fileFor(key);
            Long now = System.currentTimeMillis();
            file.setLastModified(now);
            fileTimes.put(file, now);
            return file;
        }
        public final File fileFor(String key) {
            // The file name is the decimal key.hashCode(), so keys with equal hash codes map to
            // one file.
            return new File(directory, key.hashCode() + "");
        }
        private long evictOldest() {
            // An empty map yields 0 bytes.
            if (fileTimes.isEmpty()) {
                return 0L;
            }
            File eldest = null;
            long eldestTime = 0L;

            Set<Map.Entry<File, Long>> allFiles = fileTimes.entrySet();
            // Collections.synchronizedMap requires holding the map's lock while iterating its
            // entry set.
            synchronized (fileTimes) {

                for (Map.Entry<File, Long> entry : allFiles) {
                    if (eldest == null) {
                        eldest = entry.getKey();
                        eldestTime = entry.getValue();
                    } else {
                        Long lastModifieds = entry.getValue();
                        if (lastModifieds < eldestTime) {
                            eldest = entry.getKey();
                            eldestTime = lastModifieds;
                        }
                    }
                }
            }

            // The length is read before deletion, because a deleted file reports length 0.
            long size = eldest.length();

            // The entry is dropped when deletion succeeds or the file is already gone. The size is
            // returned either way.
            if (eldest.delete() || !eldest.exists()) {
                fileTimes.remove(eldest);
            }
            return size;
        }
    }

    public final Map<String, Object> load(String key, int timeoutSeconds) {
        Map<String, Object> resultMap = new HashMap<String, Object>();

        // Opening through getFile stamps the entry as recently used before it is read.
        File file = store.getFile(key);
        BufferedReader reader = null;
        if (file.exists()) {
            try {
                reader = new BufferedReader(new FileReader(file));
                String line = null;

                String str = "";
                // Lines are joined without their line breaks, so the header and the JSON text
                // become one string.
                while ((line = reader.readLine()) != null) {
                    str += line;
                }

                // Every path through load puts two keys in the result: 'overdue' (Boolean) and
                // 'data' (JSONObject or null).
                boolean overdueTime = EntryCodec.isExpired(str.getBytes(),
                        timeoutSeconds);

                resultMap.put("overdue", overdueTime);

                if (!"".equals(str)) {
                    if (str != null && EntryCodec.hasHeader(str.getBytes())) {
                        // Drops everything up to and including the first space, which is the
                        // header, leaving the JSON text.
                        str = str.substring(str.indexOf(' ') + 1, str.length());
                    }
                    resultMap.put("data", new JSONObject(str));
                } else {
                    resultMap.put("data", null);
                }
            } catch (Exception e) {
                // Any read or parse failure, including malformed JSON, reports the entry as
                // overdue with no data.
                e.printStackTrace();
                resultMap.put("overdue", true);
                resultMap.put("data", null);
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            resultMap.put("overdue", true);
            resultMap.put("data", null);
        }

        return resultMap;
    }

}
