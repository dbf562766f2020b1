package cn.gartezo.app.common;

import java.io.File;

/**
 * 缓存工具类 - sizes and clears the cache folders (Paths.cache, Paths.temp, ...)
 */
public final class CacheUtil {

    /**
     * Size in bytes of a file, or of every file under a folder. A null or missing file counts 0.
     */
    public static long calculateSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += calculateSize(child);
            }
        }
        return size;
    }

    public static long getSize(File file) {
        return calculateSize(file);
    }

    /**
     * Deletes everything under dir; the folder itself goes too when deleteDir is true.
     */
    public static void clear(String dir, boolean deleteDir) {
        if (dir == null) {
            return;
        }
        delete(new File(dir), deleteDir);
    }

    public static void deleteCache(String dir, boolean deleteDir) {
        clear(dir, deleteDir);
    }

    /**
     * Empties dir and keeps (or recreates) the folder, ready for new cache files.
     */
    public static void save(String dir, boolean deleteDir) {
        clear(dir, deleteDir);
        new File(dir).mkdirs();
    }

    private static void delete(File file, boolean deleteSelf) {
        if (!file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    delete(child, true);
                }
            }
        }
        if (deleteSelf) {
            file.delete();
        }
    }
}
