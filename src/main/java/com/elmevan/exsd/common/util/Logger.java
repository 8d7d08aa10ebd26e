/*
 * Only the two error overloads write anything, to android.util.Log. trace, info, warn, verbose and
 * debug discard their arguments.
 */
package com.elmevan.exsd.common.util;

import android.text.TextUtils;
import android.util.Log;

public class Logger {

    public static void trace(String msg) {
    }

    public static void info(String tag, String msg) {
    }

    public static void error(String tag, String msg, Throwable e) {
        // A null or empty message suppresses the whole entry, throwable included.
        if (!TextUtils.isEmpty(msg)) {
            Log.e(tag, msg, e);
        }
    }

    public static void warn(String tag, String msg) {
    }

    public static void verbose(String tag, String msg) {
    }

    public static void debug(String tag, String msg) {
    }

    public static void error(String tag, String msg) {
        error(tag, msg, null);
    }
}
