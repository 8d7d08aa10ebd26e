/*
 * Sends the recommended-users list request as a JSON POST through the shared HttpRequester. It
 * passes the caller's handler, parameters, code, err and response Type straight through.
 */
package com.elmevan.exsd.my.api;

import com.elmevan.exsd.common.util.HttpRequester;
import com.elmevan.exsd.common.util.RequestParams;
import com.elmevan.exsd.common.util.WeakHandler;

import java.lang.reflect.Type;

/**
 * 我推荐的用户 API
 */
public class RecommendApi {
    private static RecommendApi instance;
    private HttpRequester client;

    private RecommendApi() { client = HttpRequester.getInstance(); }

    /**
     * Creates the single instance on the first call; later calls return that same object and its
     * HttpRequester.
     */
    public static RecommendApi getInstance() {
        if (instance == null) instance = new RecommendApi();
        return instance;
    }

    public void requestRecommendList(WeakHandler h, RequestParams p, int code, int err, Type type) {
        client.postJsonTyped("https://www.app.example/web/recommend/list", h, p, code, err, type);
    }
}
