package cn.gartezo.app.common;

import com.facebook.drawee.backends.pipeline.Fresco;

/**
 * Frees the decoded images kept in memory when an image-heavy screen closes.
 */
public final class CacheCleaner {

    public static void clean() {
        if (Fresco.hasBeenInitialized()) {
            Fresco.getImagePipeline().clearMemoryCaches();
        }
    }
}
