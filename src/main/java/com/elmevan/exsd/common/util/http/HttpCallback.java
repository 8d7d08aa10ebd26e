/*
 * Receives the outcome of one request: either the body text, or the call with its exception.
 */
package com.elmevan.exsd.common.util.http;

/**
 * Result of one HttpRequest call, on okhttp's worker thread.
 */
public interface HttpCallback {

    void onSuccess(String resp);

    void onFailure(okhttp3.Call call, Exception e);
}
