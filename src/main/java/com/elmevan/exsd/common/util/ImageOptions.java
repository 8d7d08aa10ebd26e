/*
 * Builds Universal Image Loader display options and a thumbnail size. Every option set caches in
 * memory and on disk; they differ in placeholder and corner rounding.
 */
package com.elmevan.exsd.common.util;

import android.content.Context;

import com.elmevan.exsd.R;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageSize;

public class ImageOptions {

    /**
     * Shows the big default icon while loading, for an empty URI and on failure.
     */
    public static DisplayImageOptions bigDefaultOptions() {
        return new DisplayImageOptions.Builder().showImageOnLoading(R.mipmap.common_icon_big_default)
                .showImageForEmptyUri(R.mipmap.common_icon_big_default)
                .showImageOnFail(R.mipmap.common_icon_big_default).cacheInMemory(true).cacheOnDisk(true).build();
    }

    /**
     * Uses the small default icon in the same three places, with corners rounded to radiusPx
     * pixels.
     */
    public static DisplayImageOptions displayerOptions(int radiusPx) {
        return new DisplayImageOptions.Builder().showImageOnLoading(R.mipmap.common_icon_default)
                .showImageForEmptyUri(R.mipmap.common_icon_default)
                .showImageOnFail(R.mipmap.common_icon_default).cacheInMemory(true).cacheOnDisk(true)
                .displayer(new RoundedBitmapDisplayer(radiusPx)).build();
    }

    /**
     * A square whose side is 60 dp converted to pixels by DeviceUtil.dp2px.
     */
    public static ImageSize thumbnailSize(Context context) {
        int dp = DeviceUtil.dp2px(context, 60.0F);
        return new ImageSize(dp, dp);
    }

    /**
     * Resource id 0 in each slot leaves the view with no placeholder image.
     */
    public static DisplayImageOptions noPlaceholderOptions() {
        return new DisplayImageOptions.Builder().showImageOnLoading(0).showImageForEmptyUri(0)
                .showImageOnFail(0).cacheInMemory(true).cacheOnDisk(true).build();
    }
}
