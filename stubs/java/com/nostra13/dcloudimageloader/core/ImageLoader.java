/*
 * Stand-in (stubs/): the program was written against a private fork of Universal Image Loader,
 * com.nostra13.dcloudimageloader, that cannot be had. This class of that name hands on to
 * com.nostra13.universalimageloader:universal-image-loader:1.9.5, which has the calls the program makes
 * (getInstance(), init(config), getDiscCache().get(url)). It is a loader of its own, apart from the library's.
 */
package com.nostra13.dcloudimageloader.core;

public class ImageLoader extends com.nostra13.universalimageloader.core.ImageLoader {
    private static volatile ImageLoader instance;

    public static ImageLoader getInstance() {
        if (instance == null) {
            synchronized (ImageLoader.class) {
                if (instance == null) {
                    instance = new ImageLoader();
                }
            }
        }
        return instance;
    }
}
