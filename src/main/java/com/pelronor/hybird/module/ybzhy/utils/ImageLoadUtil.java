/*
 * Initialises the shared Universal Image Loader once with its default configuration for the given
 * context.
 */
package com.pelronor.hybird.module.ybzhy.utils;

import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class ImageLoadUtil {

    /** Sets the shared image loader up with its default configuration. */
    public static void initImageLoader(Context context) {
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context));
    }
}
