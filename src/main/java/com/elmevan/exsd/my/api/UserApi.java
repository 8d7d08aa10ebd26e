/*
 * Wraps each user endpoint as one method that posts JSON to a fixed path through a single
 * HttpRequester: registration, login, user switching, password and phone changes, profile,
 * feedback and articles. Every method takes the same five arguments and forwards them unchanged to
 * postJsonTyped: the WeakHandler that receives the result, the request parameters, the code and
 * err ints, and the response Type. Nothing is validated or cached here, so form checks such as the
 * validators above must run before these calls.
 */
package com.elmevan.exsd.my.api;

import com.elmevan.exsd.common.util.HttpRequester;
import com.elmevan.exsd.common.util.RequestParams;
import com.elmevan.exsd.common.util.WeakHandler;

import java.lang.reflect.Type;

/**
 * 用户相关 API — 包含注册/登录/个人信息/账户等接口
 */
public class UserApi {
    private static UserApi instance;
    private HttpRequester client;

    private UserApi() { client = HttpRequester.getInstance(); }

    /**
     * Creates the instance on the first call and reuses it afterwards; the HttpRequester is
     * fetched only once, in the private constructor.
     */
    public static UserApi getInstance() {
        if (instance == null) instance = new UserApi();
        return instance;
    }

    // ---------- 认证 ----------

    public void register(WeakHandler h, RequestParams p, int code, int err, Type type) {
        client.postJsonTyped("https://www.app.example/web/user/register", h, p, code, err, type);
    }

    /**
     * Login differs from register only by its path. How the response is handled depends entirely
     * on the caller's handler, codes and Type.
     */
    public void login(WeakHandler h, RequestParams p, int code, int err, Type type) {
        client.postJsonTyped("https://www.app.example/web/user/login", h, p, code, err, type);
    }

    public void switchUser(WeakHandler h, RequestParams p, int code, int err, Type type) {
        client.postJsonTyped("https://www.app.example/web/user/switchUser", h, p, code, err, type);
    }

    // ---------- 密码 / 手机号 ----------

    public void forgetPassword(WeakHandler h, RequestParams p, int code, int err, Type type) {
        client.postJsonTyped("https://www.app.example/web/user/forgetPasswod", h, p, code, err, type);
    }

    public void updatePassword(WeakHandler h, RequestParams p, int code, int err, Type type) {
        client.postJsonTyped("https://www.app.example/web/user/updatePasswod", h, p, code, err, type);
    }

    /**
     * Changing the phone number is split into two requests to separate paths, and nothing here
     * enforces that step 1 runs before step 2.
     */
    public void updateRegPhoneStep1(WeakHandler h, RequestParams p, int code, int err, Type type) {
        client.postJsonTyped("https://www.app.example/web/user/updateRegPhone1", h, p, code, err, type);
    }

    public void updateRegPhoneStep2(WeakHandler h, RequestParams p, int code, int err, Type type) {
        client.postJsonTyped("https://www.app.example/web/user/updateRegPhone2", h, p, code, err, type);
    }

    public void setSecondaryPassword(WeakHandler h, RequestParams p, int code, int err, Type type) {
        client.postJsonTyped("https://www.app.example/web/user/setTwoPwd", h, p, code, err, type);
    }

    // ---------- 个人信息 ----------

    public void getSysIndex(WeakHandler h, RequestParams p, int code, int err, Type type) {
        client.postJsonTyped("https://www.app.example/web/user/sysIndex", h, p, code, err, type);
    }

    public void getPersonalInfo(WeakHandler h, RequestParams p, int code, int err, Type type) {
        client.postJsonTyped("https://www.app.example/web/user/personal", h, p, code, err, type);
    }

    public void updateUserInfo(WeakHandler h, RequestParams p, int code, int err, Type type) {
        client.postJsonTyped("https://www.app.example/web/user/update", h, p, code, err, type);
    }

    // ---------- 其它 ----------

    public void submitFeedback(WeakHandler h, RequestParams p, int code, int err, Type type) {
        client.postJsonTyped("https://www.app.example/web/feedback", h, p, code, err, type);
    }

    public void listArticles(WeakHandler h, RequestParams p, int code, int err, Type type) {
        client.postJsonTyped("https://www.app.example/web/artic/list", h, p, code, err, type);
    }

    public void getArticle(WeakHandler h, RequestParams p, int code, int err, Type type) {
        client.postJsonTyped("https://www.app.example/web/artic/get", h, p, code, err, type);
    }
}
