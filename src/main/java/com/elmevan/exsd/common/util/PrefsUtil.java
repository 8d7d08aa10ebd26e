/*
 * Routes every read and write through one private store named exsd_prefs on the application
 * context. put picks the editor method by the value's runtime type and saves with apply, which
 * writes in the background.
 */
package com.elmevan.exsd.common.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * One SharedPreferences store for the whole app. Values are stored by their runtime type; a
 * missing key reads as "", 0 or false.
 */
public class PrefsUtil {

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("exsd_prefs", Context.MODE_PRIVATE);
    }

    public static void put(Context context, String key, Object value) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            // Other types, such as Float or Double, are saved as text, so 1.5 is stored as "1.5";
            // a null value removes the key.
            editor.putString(key, value == null ? null : String.valueOf(value));
        }
        editor.apply();
    }

    public static void putString(Context context, String key, String value) {
        put(context, key, value);
    }

    public static void putInt(Context context, String key, int value) {
        put(context, key, value);
    }

    public static Object getValue(Context context, String key) {
        return prefs(context).getAll().get(key);
    }

    public static String getString(Context context, String key) {
        // Goes through getAll, so any stored type comes back as text: an int 5 reads as "5".
        Object value = getValue(context, key);
        return value == null ? "" : String.valueOf(value);
    }

    public static int getInt(Context context, String key) {
        // Reading a key stored as another type, such as a string, throws ClassCastException.
        return prefs(context).getInt(key, 0);
    }

    public static long getLong(Context context, String key) {
        return prefs(context).getLong(key, 0L);
    }

    public static boolean getBoolean(Context context, String key) {
        return prefs(context).getBoolean(key, false);
    }

    public static void remove(Context context, String key) {
        prefs(context).edit().remove(key).apply();
    }
}
