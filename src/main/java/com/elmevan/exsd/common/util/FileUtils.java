/*
 * Copies one file byte for byte through an 8 KB buffer, creating missing parent folders, and
 * reports success as a boolean instead of throwing.
 */
package com.elmevan.exsd.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    /**
     * Creates the destination's folder when missing. Returns false when the copy fails.
     */
    public static boolean copyFile(String src, String dest) {
        File destFile = new File(dest);
        File parent = destFile.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(destFile);
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at the end of the file, which ends the loop.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            // Reached only after every chunk is written; any failure while opening, reading or
            // writing is logged and gives false.
            return true;
        } catch (Exception e) {
            Logger.error("FileUtils", e.toString());
            return false;
        } finally {
            // Both streams close whether or not the copy worked, and errors on closing are
            // swallowed.
            close(in);
            close(out);
        }
    }

    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception e) {
                // nothing left to do
            }
        }
    }
}
