package io.dcloud.common.util;

import android.content.Context;

import com.nostra13.dcloudimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;

public class ImageLoaderUtil {
    /** The program's image loader, its disk cache in the app's cache folder. */
    public static void initImageLoader(Context context) {
        init(ImageLoader.getInstance(), context);
    }

    /** The library's own image loader, the same way. */
    public static void initImageLoaderL(Context context) {
        init(com.nostra13.universalimageloader.core.ImageLoader.getInstance(), context);
    }

    /**
     * Both loaders share this, and synchronized with the isInited check keeps two threads from
     * both initialising one loader. A loader that is already set up is left as it is.
     */
    private static synchronized void init(com.nostra13.universalimageloader.core.ImageLoader loader, Context context) {
        if (!loader.isInited()) {
            // The application context is used because the loader is a process-wide singleton.
            // Images are cached under the cache dir in "images", which the system may clear.
            loader.init(new ImageLoaderConfiguration.Builder(context.getApplicationContext())
                    .diskCache(new UnlimitedDiskCache(new File(context.getCacheDir(), "images"))).build());
        }
    }
}
