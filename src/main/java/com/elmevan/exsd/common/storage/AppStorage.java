/*
 * Builds the app's storage paths on the device's external storage. It falls back to the app's
 * internal files directory when external storage isn't mounted, a folder can't be made, or an
 * exception occurs. getCacheDir also marks its folder with a .nomedia entry and asks the media
 * scanner to rescan it.
 */
package com.elmevan.exsd.common.storage;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.elmevan.exsd.application.MyApplication;
import com.elmevan.exsd.common.util.DeviceUtil;
import com.elmevan.exsd.common.util.FileNameUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.IOException;

public class AppStorage {

    /**
     * Fixed once when the class loads, so later changes to the storage root aren't seen.
     */
    private static final String dataRoot = Environment.getExternalStorageDirectory().getAbsolutePath() + "/data/";

    // 获取程序的根目录
    public static String getDataDir() {
        return dataRoot + DeviceUtil.getAppDirName() + "/";
    }

    /**
     * 更新媒体库
     */
    private static void scanMedia(File file) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(Uri.fromFile(file));
        MyApplication.getInstance().sendBroadcast(intent);
    }

    // 获取程序的临时路径
    public static String getTempDir() {
        File tempDir = null;
        try {
            // mkdir makes only the last folder, so when the app folder under the storage root is
            // missing it fails and the internal temp folder is used instead.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                tempDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + DeviceUtil
                    .getAppDirName() + "/temp/");
                if (!tempDir.exists()) {
                    if (!tempDir.mkdir()) {
                        tempDir = new File(MyApplication.getInstance().getFilesDir() + "/temp/");
                        tempDir.mkdir();
                    }
                }
            } else {
                tempDir = new File(MyApplication.getInstance().getFilesDir() + "/temp/");
                if (!tempDir.exists()) {
                    tempDir.mkdir();
                }
            }
        } catch (Exception e) {
            tempDir = new File(MyApplication.getInstance().getFilesDir() + "/temp/");
            if (!tempDir.exists()) {
                tempDir.mkdir();
            }
        }
        String ret = null;
        try {
            // The canonical path has no trailing slash, so one is added. If the path can't be
            // resolved, null is returned.
            ret = tempDir.getCanonicalPath() + "/";
        } catch (IOException e) {
        }
        return ret;
    }

    public static String getCrashDir() {
        return getDataDir() + "/crash/";
    }

    public static File getCacheDir() {
        File cacheDir = null;
        try {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                cacheDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Cache/");
                if (!cacheDir.exists()) {
                    if (!cacheDir.mkdir()) {
                        cacheDir = new File(MyApplication.getInstance().getFilesDir() + "/Cache/");
                    }
                }
            } else {
                cacheDir = new File(MyApplication.getInstance().getFilesDir() + "/Cache/");
                if (!cacheDir.exists()) {
                    cacheDir.mkdir();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            cacheDir = new File(MyApplication.getInstance().getFilesDir() + "/Cache/");
            if (!cacheDir.exists()) {
                cacheDir.mkdir();
            }
        }

        // A .nomedia entry keeps the Android media scanner from indexing the folder's images. Each
        // time it is missing, it is made, the image loader's disk cache is cleared and the folder
        // is rescanned.
        File nomedia = new File(cacheDir.getAbsoluteFile() + "/.nomedia/");
        if (!nomedia.exists()) {
            nomedia.mkdir();
            ImageLoader.getInstance().clearDiskCache();
            scanMedia(cacheDir);
        }
        return cacheDir;
    }


    public static String getTempFilePath() {
        // Appends a name from FileNameUtil to the temp folder path, which already ends in a slash.
        return getTempDir() + FileNameUtil.newFileName();
    }
}
