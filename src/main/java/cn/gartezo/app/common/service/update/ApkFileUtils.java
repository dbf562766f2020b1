/*
 * Builds update package names as gartezo_<versionName>_<versionCode>.apk inside the temp
 * directory, e.g. 2.1 and 21 give gartezo_2.1_21.apk.
 */
package cn.gartezo.app.common.service.update;

import cn.gartezo.app.common.Paths;

import java.io.File;

public final class ApkFileUtils {

    public static final String apkDirectory = Paths.temp;

    public static String buildApkFileName(String versionName, int versionCode){
        return "gartezo_" + versionName + "_" + versionCode + ".apk";
    }

    public static boolean apkFileExists(String fileName){
        return new File(apkDirectory, fileName).exists();
    }
}
