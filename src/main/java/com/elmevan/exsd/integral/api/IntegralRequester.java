/*
 * Sends four points-related JSON POST requests through the shared HttpRequester, each to its own
 * endpoint path. One lazily created instance is reused by getInstance. Results come back through
 * the given WeakHandler as the success or failure message code, parsed as the given Type.
 */
package com.elmevan.exsd.integral.api;

import com.elmevan.exsd.common.util.HttpRequester;
import com.elmevan.exsd.common.util.RequestParams;
import com.elmevan.exsd.common.util.WeakHandler;

import java.lang.reflect.Type;

public class IntegralRequester {

    /**
     * Created on the first getInstance call and reused by every later call.
     */
    private static IntegralRequester instance = null;

    private HttpRequester client;

    private IntegralRequester() {
        // Holds the shared HttpRequester instance for all four requests.
        this.client = HttpRequester.getInstance();
    }

    public static IntegralRequester getInstance() {
        if (instance == null) {
            instance = new IntegralRequester();
        }
        return instance;
    }

    /**
     * All four requests share one form and differ only by endpoint path. handler, params,
     * successWhat, failWhat and type pass straight to HttpRequester.
     */
    public void requestIntegralDetail(WeakHandler handler, RequestParams params, int successWhat,
                                      int failWhat, Type type) {
        this.client.postJsonTyped("https://www.demo.example/app-web/integralDetail/detail", handler, params, successWhat, failWhat, type);
    }

    public void requestTransactionRecords(WeakHandler handler, RequestParams params, int successWhat,
                                          int failWhat, Type type) {
        this.client.postJsonTyped("https://www.demo.example/app-web/transactionRecord/list", handler, params, successWhat, failWhat, type);
    }

    public void requestIntegralRecords(WeakHandler handler, RequestParams params, int successWhat, int failWhat,
                                       Type type) {
        this.client.postJsonTyped("https://www.demo.example/app-web/integralRecord/list", handler, params, successWhat, failWhat, type);
    }

    public void requestBalance(WeakHandler handler, RequestParams params, int successWhat, int failWhat,
                               Type type) {
        this.client.postJsonTyped("https://www.demo.example/app-web/integral/toBalance", handler, params, successWhat, failWhat, type);
    }
}
