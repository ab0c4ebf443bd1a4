package com.telmezo.custom.images;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

/**
 * Shared Universal Image Loader display options.
 */
public class DisplayImageOptionsHelper {

    /**
     * Options for big images shown large (e.g. the player background): cached in memory and on
     * disk, decoded with a power-of-2 sample size near the view's size and as RGB_565 to halve
     * the memory per pixel. A new builder each call, so callers can change it freely.
     */
    public static DisplayImageOptions.Builder getHeavyPresentationBuilder() {
        return new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
            .bitmapConfig(Bitmap.Config.RGB_565);
    }
}
