/*
 * Empties cache folders in place. Each clear method points deleteChildren at a folder, or asks
 * ImageLoader or the Context to drop its own store; the folders themselves remain.
 */
package com.elmevan.exsd.common.util;

import android.content.Context;

import com.elmevan.exsd.common.storage.AppStorage;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

/**
 * Clears the app's caches. Safe to run off the UI thread: the WebView caches are removed as files.
 */
public class CacheUtils {

    public static void clearDataCache(Context context) {
        deleteChildren(context.getCacheDir());
        deleteChildren(context.getExternalCacheDir());
    }

    public static void clearWebViewCache(Context context) {
        // Removes the two WebView databases by name through the context, then empties the cache
        // folder.
        context.deleteDatabase("webview.db");
        context.deleteDatabase("webviewCache.db");
        deleteChildren(new File(context.getCacheDir(), "webviewCache"));
    }

    public static void clearImageCache(Context context) {
        ImageLoader.getInstance().clearMemoryCache();
        ImageLoader.getInstance().clearDiskCache();
    }

    public static void clearTempFiles(Context context) {
        deleteChildren(new File(AppStorage.getTempDir()));
    }

    public static void clearLogFiles(Context context) {
        deleteChildren(new File(AppStorage.getCrashDir()));
    }

    private static void deleteChildren(File dir) {
        // getExternalCacheDir can return null, and listFiles gives null for a plain file or a
        // missing folder; either ends the walk.
        File[] children = dir == null ? null : dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            // Children go first because File.delete fails on a folder that still has entries.
            deleteChildren(child);
            child.delete();
        }
    }
}
