package com.galnozo;

import android.content.Context;

/**
 * Starts Fresco, the app's image loader, once per process with the TFresco pipeline: its disk
 * caches lie in the app's cache directory, where the system may reclaim them.
 */
public class PictureFrescoSupport {
    private static final String IMAGE_CACHE_DIR_NAME = "fresco_image_cache";
    private static final String SMALL_IMAGE_CACHE_DIR_NAME = "fresco_small_image_cache";

    private static PictureFrescoSupport sService;

    private PictureFrescoSupport(Context appContext) {
        TFresco.init(appContext, appContext.getCacheDir().getAbsolutePath(), IMAGE_CACHE_DIR_NAME,
                SMALL_IMAGE_CACHE_DIR_NAME);
    }

    /**
     * Starts Fresco on the first call; later calls return the same instance.
     */
    public static synchronized PictureFrescoSupport getService(Context context) {
        if (sService == null) {
            sService = new PictureFrescoSupport(context.getApplicationContext());
        }
        return sService;
    }
}
