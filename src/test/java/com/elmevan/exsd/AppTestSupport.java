package com.elmevan.exsd;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.elmevan.exsd.common.util.UserSession;
import com.elmevan.exsd.my.vo.UserInfoVo;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import stubs.server.StubServer;

/** Shared test support: the stand-in server, waiting on the main looper, and a signed-in user. */
public final class AppTestSupport {

    private static StubServer server;

    private AppTestSupport() {
    }

    /** Starts the stand-in server once, on a free port, and points the app's URLs at it. */
    public static synchronized StubServer server() {
        if (server == null) {
            server = StubServer.start(0);
        }
        System.setProperty("exsd.server", server.baseUrl());
        return server;
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not met within 10 s");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** A new server session for the seeded user with this phone, stored as login stores it; returns the token. */
    public static String signIn(String phone) {
        StubServer s = server();
        JsonObject user = s.store.userByPhone(phone);
        String token = s.store.newSession(user);
        Context context = RuntimeEnvironment.getApplication();
        UserSession session = UserSession.getInstance();
        session.setToken(context, token);
        session.setExpiry(context, s.store.expiryOf(token));
        session.saveUserInfo(context, new Gson().fromJson(user, UserInfoVo.class));
        session.markLoggedIn(context);
        session.addHistoryPhone(context, phone);
        return token;
    }
}
