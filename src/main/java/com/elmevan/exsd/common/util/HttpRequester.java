/*
 * Sends POST requests through HttpRequest and turns each reply into a Message for a WeakHandler.
 * The success code carries either the raw response string or an object Gson decoded from it. The
 * fail code carries the raw response when handling threw, or null when the request itself failed.
 * Every reply is first read as a BaseVo, so code 10001 clears the stored user and opens the login
 * screen, and the result is still posted afterwards. The public methods differ only in body format
 * and in whether a result type is given.
 */
package com.elmevan.exsd.common.util;

import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;

import com.elmevan.exsd.application.MyApplication;
import com.elmevan.exsd.common.util.http.HttpCallback;
import com.elmevan.exsd.common.util.http.HttpRequest;
import com.elmevan.exsd.common.vo.BaseVo;
import com.elmevan.exsd.my.activity.LoginActivity;

import java.lang.reflect.Type;
import java.util.HashMap;

import org.json.JSONObject;

public class HttpRequester {

    private static HttpRequester instance;

    private HttpRequester() {
    }

    /**
     * Created on the first call, with no locking.
     */
    public static HttpRequester getInstance() {
        if (instance == null) {
            instance = new HttpRequester();
        }
        return instance;
    }

    private void postResult(WeakHandler handler, int what, Object obj) {
        Message msg = new Message();
        msg.what = what;
        msg.obj = obj;
        handler.sendMessage(msg);
    }

    /**
     * Logs the url. The success path passes an empty url with the response as payload; the failure
     * path passes the real url with a null payload.
     */
    private void postError(WeakHandler handler, int errorWhat, String url, Object obj) {
        Message msg = new Message();
        msg.what = errorWhat;
        msg.obj = obj;
        handler.sendMessage(msg);
        Logger.debug("HttpUtil", "接口地址为" + url + ".....请求异常");
    }

    /**
     * If resp isn't valid JSON, fromJson returns null and getCode throws. The callers catch that
     * and send failWhat with the raw response instead.
     */
    private void handleResponse(WeakHandler handler, int successWhat, String resp, Type resultType) {
        BaseVo baseVo = JsonUtil.getInstance().fromJson(resp, BaseVo.class);
        String code = baseVo.getCode();
        // Code 10001 does not stop the flow: after the session is cleared and login opened, the
        // result is still posted with successWhat.
        if ("10001".equals(code)) {
            UserSession.getInstance().clearUser(MyApplication.getInstance());
            redirectToLogin();
        }
        // With a null type, the handler receives the response string unchanged.
        if (resultType != null) {
            postResult(handler, successWhat, JsonUtil.getInstance().fromJson(resp, resultType));
        } else {
            postResult(handler, successWhat, resp);
        }
    }

    private void redirectToLogin() {
        Intent intent = new Intent(MyApplication.getInstance(), LoginActivity.class);
        // NEW_TASK is needed because the activity is started from the application context rather
        // than from an Activity. CLEAR_TASK empties that task first, so the login screen starts it
        // fresh.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        MyApplication.getInstance().startActivity(intent);
    }

    /**
     * Posts jsonObj and always delivers the raw response string on success.
     */
    public void postJson(final String url, final WeakHandler handler, JSONObject jsonObj,
                         final int successWhat, final int failWhat) {
        Logger.debug("接口请求URL", url + "");
        if (jsonObj != null) {
            Logger.debug("接口请求参数", jsonObj.toString());
        }
        HttpRequest.getInstance().postParams(url, jsonObj, new HttpCallback() {
            @Override
            public void onSuccess(String resp) {
                Logger.debug("接口响应", resp);
                try {
                    handleResponse(handler, successWhat, resp, null);
                } catch (Exception e) {
                    postError(handler, failWhat, "", resp);
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(okhttp3.Call call, Exception e) {
                postError(handler, failWhat, url, null);
            }
        });
    }

    /**
     * Like postJson, but success carries the reply decoded into type. A Gson decoding failure
     * yields a null payload rather than failWhat, because JsonUtil swallows it.
     */
    public void postJsonTyped(final String url, final WeakHandler handler, JSONObject jsonObj,
                              final int successWhat, final int failWhat, final Type type) {
        Logger.debug("接口请求URL", url + "");
        if (jsonObj != null) {
            Logger.debug("接口请求参数", jsonObj.toString());
        }
        HttpRequest.getInstance().postParams(url, jsonObj, new HttpCallback() {
            @Override
            public void onSuccess(String resp) {
                Logger.debug("接口响应", resp);
                try {
                    handleResponse(handler, successWhat, resp, type);
                } catch (Exception e) {
                    postError(handler, failWhat, "", resp);
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(okhttp3.Call call, Exception e) {
                postError(handler, failWhat, url, null);
            }
        });
    }

    /**
     * Sends params as a multipart body under paramKey, which defaults to pictureFile when empty.
     * With null params nothing is sent and the handler never gets a message.
     */
    public void uploadFiles(final String url, String paramKey, final WeakHandler handler,
                            HashMap<String, Object> params, final int successWhat,
                            final int failWhat, final Type type) {
        Logger.debug("接口请求URL", url + "");
        if (params != null) {
            Logger.debug("接口请求参数", params.toString());
            if (TextUtils.isEmpty(paramKey)) {
                paramKey = "pictureFile";
            }
            HttpRequest.getInstance().postMultipart(url, paramKey, params, new HttpCallback() {
                @Override
                public void onSuccess(String resp) {
                    Logger.debug("接口响应", resp);
                    try {
                        handleResponse(handler, successWhat, resp, type);
                    } catch (Exception e) {
                        postError(handler, failWhat, "", resp);
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(okhttp3.Call call, Exception e) {
                    postError(handler, failWhat, url, null);
                }
            });
        }
    }

}
