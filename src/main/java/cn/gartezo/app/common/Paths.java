/*
 * Builds fixed storage paths under a gartezo folder on external storage when the class loads;
 * temp, image, pic and db end with '/', while root, cache and the cache subpaths do not.
 */
package cn.gartezo.app.common;

import android.os.Environment;

/**
 * 常量类 - 封装一些 Android下通用的路径
 *
 */
public final class Paths {

    public static final String root =
            Environment.getExternalStorageDirectory().toString() + "/gartezo";
    public static final String cache = root + "/cache";
    public static final String temp = root + "/temp/";
    public static final String image = root + "/image/";
    public static final String pic = root + "/pic/";
    public static final String db = root + "/db/";
    public static final String file = cache + "/file";
    public static final String imageCache = cache + "/image";

}
