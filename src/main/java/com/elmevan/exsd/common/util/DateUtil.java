/*
 * Static helpers that format timestamps, convert date strings between patterns, and parse strings
 * into a Date or epoch seconds. Each call builds a new Chinese-locale SimpleDateFormat and logs a
 * parse failure instead of throwing.
 */
package com.elmevan.exsd.common.util;

import android.text.TextUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    public static String formatDate(long timestamp) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINESE).format(new Date(timestamp));
    }

    public static String formatUnixTime(long timestamp, String format) {
        // Takes seconds, not milliseconds: 1700 becomes 1700000 ms before formatting.
        return new SimpleDateFormat(format, Locale.CHINESE).format(new Date(timestamp * 1000));
    }

    /**
     * Returns an empty string for a null or empty source or when parsing fails. A null srcFormat
     * falls back to yyyy-MM-dd HH:mm:ss.
     */
    public static String convertDateFormat(String srcDate, String srcFormat, String destFormat) {
        String destDate = "";
        if (StringUtil.toStr(srcDate).equals("")) {
            return destDate;
        }
        if (srcFormat == null) {
            srcFormat = "yyyy-MM-dd HH:mm:ss";
        }
        DateFormat sdf1 = new SimpleDateFormat(srcFormat, Locale.CHINESE);
        DateFormat sdf2 = new SimpleDateFormat(destFormat, Locale.CHINESE);
        try {
            destDate = sdf2.format(sdf1.parse(srcDate));
        } catch (ParseException e) {
            Logger.debug("DateUtil", e.toString());
        }
        return destDate;
    }

    /**
     * Returns null for an empty source or unparseable text. An empty format gets the same default
     * as convertDateFormat.
     */
    public static Date parseDate(String source, String format) {
        if (TextUtils.isEmpty(source)) {
            return null;
        }
        Date result = null;
        if (TextUtils.isEmpty(format)) {
            format = "yyyy-MM-dd HH:mm:ss";
        }
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.CHINESE);
        try {
            result = sdf.parse(source);
        } catch (ParseException e) {
            Logger.debug("DateUtil", e.toString());
        }
        return result;
    }

    /**
     * True only when d1 is strictly later; equal instants give false, and neither argument may be
     * null.
     */
    public static boolean isAfter(Date d1, Date d2) {
        return d1.getTime() > d2.getTime();
    }

    public static long parseToSeconds(String source, String format) {
        Date date = parseDate(source, format);
        // Dividing milliseconds by 1000 drops the remainder, so 1500 ms gives 1. A failed parse
        // gives 0.
        return (date != null) ? date.getTime() / 1000 : 0;
    }
}
