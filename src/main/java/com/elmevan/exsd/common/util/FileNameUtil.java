/*
 * Builds a .jpg name from the current time in milliseconds and the first eight characters of a
 * random UUID.
 */
package com.elmevan.exsd.common.util;

import java.util.UUID;

/**
 * Unique image file names; callers put a folder path in front.
 */
public class FileNameUtil {

    public static String newFileName() {
        return System.currentTimeMillis() + "_" + UUID.randomUUID().toString().substring(0, 8) + ".jpg";
    }
}
