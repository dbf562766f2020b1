/*
 * Frees disk space once the app's caches grow too large. On each intent it sums the sizes of four
 * locations: the app cache and temp paths, plus the external and internal cache dirs. When that
 * total passes the limit, it wipes several paths and Fresco's disk caches. The work runs on the
 * IntentService worker thread, so this file scanning stays off the main thread.
 */
package cn.gartezo.app.common.service;

import android.app.IntentService;
import android.content.Intent;

import cn.gartezo.app.common.CacheUtil;
import cn.gartezo.app.common.Paths;

import com.facebook.imagepipeline.core.ImagePipelineFactory;

import java.io.File;

public class AutoClearCacheService extends IntentService {


    public  AutoClearCacheService(){
        super("AutoClearCacheService");
    }


    public AutoClearCacheService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The limit is 100 * 1024 * 1024 = 104,857,600 bytes; at or below it, nothing is deleted.
        if ((CacheUtil.getSize(new File(Paths.cache)) + CacheUtil.getSize(new File(Paths.temp)) + CacheUtil.getSize(getExternalCacheDir()) + CacheUtil.getSize(getCacheDir())) > 100 * 1024 * 1024) {  //超过100M
            CacheUtil.clear(Paths.file, false);
            CacheUtil.clear(Paths.imageCache, false);
            CacheUtil.clear(Paths.temp, false);

            ImagePipelineFactory.getInstance().getImagePipeline().clearDiskCaches();

            // getExternalCacheDir can return null when shared storage is unavailable, so the clear
            // is skipped then.
            if (getExternalCacheDir() != null) {
                CacheUtil.clear(getExternalCacheDir().getPath(), false);
            }

            if (getCacheDir() != null) {
                CacheUtil.clear(getCacheDir().getPath(),true);
            }
        }
    }
}
