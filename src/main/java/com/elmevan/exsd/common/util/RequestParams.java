/*
 * Starts an empty JSON object that callers fill with put and send as a request body.
 */
package com.elmevan.exsd.common.util;

import android.content.Context;

import org.json.JSONObject;

/**
 * A request's JSON body. The session token travels in the request header (HttpRequest), not here.
 */
public class RequestParams extends JSONObject {

    public RequestParams(Context context) {
        super();
    }
}
