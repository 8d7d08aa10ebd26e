/*
 * Turns loosely typed values into text, numbers and display forms. Every numeric converter goes
 * through number, which parses the trimmed text as a BigDecimal, so they all share one rule for
 * bad input.
 */
package com.elmevan.exsd.common.util;

import android.text.TextUtils;

import java.io.File;
import java.math.BigDecimal;
import java.net.URLEncoder;

/**
 * Conversions of loosely typed values (text fields, tags, JSON strings, numbers). null or text that
 * is not a number reads as 0; null text reads as "".
 */
public class StringUtil {

    // ---------------------------------------------------------------- text
    public static String toStr(Object o) {
        return o == null ? "" : String.valueOf(o);
    }

    public static String trimToString(Object o) {
        return toStr(o).trim();
    }

    // ---------------------------------------------------------------- numbers
    private static BigDecimal number(Object o) {
        try {
            // Accepts forms like " 12.5 " or "1e3"; null becomes "", which, like "abc", fails to
            // parse and gives zero.
            return new BigDecimal(trimToString(o));
        } catch (Exception e) {
            return BigDecimal.ZERO;
        }
    }

    public static int toInt(Object o) {
        // Drops the fraction, so "12.9" gives 12.
        return number(o).intValue();
    }

    public static Long toLong(Object o) {
        return number(o).longValue();
    }

    public static Double toDouble(Object o) {
        return number(o).doubleValue();
    }

    public static float toFloat(Object o) {
        return number(o).floatValue();
    }

    /** A number without exponent or trailing zeros: 1.0E7 gives "10000000", 2.50 gives "2.5". */
    public static String toPlainString(Object o) {
        return number(o).stripTrailingZeros().toPlainString();
    }

    /** Two decimals: "12.5" gives "12.50", null gives "0.00". */
    public static String formatAmount(Object o) {
        // Rounds half-up, so "2.345" gives "2.35".
        return number(o).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
    }

    // ---------------------------------------------------------------- display
    /** Drops the trailing city suffix that the location service adds to a city name. */
    public static String formatCityName(String city) {
        String name = toStr(city);
        // Drops only one trailing copy of that character; a name without it comes back unchanged,
        // and null comes back as "".
        return name.endsWith("\u5e02") ? name.substring(0, name.length() - 1) : name;
    }

    /** Shows the last four digits only. */
    public static String maskCardNo(String cardNo) {
        String no = trimToString(cardNo);
        // A 16-digit number shows as **** **** **** plus its last four digits; four or fewer
        // characters come back whole.
        return no.length() <= 4 ? no : "**** **** **** " + no.substring(no.length() - 4);
    }

    /** Hides the middle four digits of an 11-digit phone number. */
    public static String formatPhone(String phone) {
        String p = trimToString(phone);
        // 12345678901 becomes 123****8901; any other length comes back unchanged.
        return p.length() == 11 ? p.substring(0, 3) + "****" + p.substring(7) : p;
    }

    public static String urlEncode(String text) {
        try {
            return URLEncoder.encode(toStr(text), "UTF-8");
        } catch (Exception e) {
            // Returns the unencoded text if encoding fails.
            return toStr(text);
        }
    }

    // ---------------------------------------------------------------- checks
    public static boolean isMobileNumber(String phone) {
        // Trims first, then requires exactly 11 digits starting with 1.
        return phone != null && phone.trim().matches("1\\d{10}");
    }

    public static boolean isNotEmpty(String text) {
        return !TextUtils.isEmpty(text);
    }

    public static boolean hasText(String text) {
        // Unlike isNotEmpty, text made only of spaces counts as empty.
        return !TextUtils.isEmpty(trimToString(text));
    }

    /** A picked file path that names an existing file. */
    public static boolean isPathValid(String path) {
        return isNotEmpty(path) && new File(path).exists();
    }
}
