package com.elmevan.exsd.common.util;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapSaver {

    /**
     * Always writes JPEG at quality 100, whatever the file extension. The result reports whether
     * the bitmap was written and a file exists at that path afterwards.
     */
    public static boolean saveBitmap(Bitmap bitmap, String fileName) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(new File(fileName));
        } catch (FileNotFoundException e) {
            Logger.debug("FileUtil", e.toString());
        }
        boolean written = out != null && bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                Logger.debug("FileUtil", e.toString());
            }
        }
        return written && new File(fileName).exists();
    }
}
