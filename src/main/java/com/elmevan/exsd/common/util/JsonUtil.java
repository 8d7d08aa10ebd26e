/*
 * Wraps Gson decoding behind a lazily created singleton with no locking.
 */
package com.elmevan.exsd.common.util;

import android.annotation.SuppressLint;

import com.google.gson.Gson;

import java.lang.reflect.Type;

public class JsonUtil {

    private static JsonUtil instance;

    private JsonUtil() {
    }

    public static JsonUtil getInstance() {
        if (instance == null) {
            instance = new JsonUtil();
        }
        return instance;
    }

    @SuppressLint("NewApi")
    public <T> T fromJson(String json, Type type) {
        Gson gson = new Gson();
        T result = null;
        try {
            result = gson.fromJson(json, type);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

}
