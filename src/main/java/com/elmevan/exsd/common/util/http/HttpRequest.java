/*
 * Sends POST requests, either JSON bodies or multipart file uploads, asynchronously through one
 * okhttp client owned by a lazily made singleton. Both public methods build a body and hand it to
 * send. send reads the session token at that moment, rewrites the URL through redirect and
 * enqueues the call. The outcome reaches the HttpCallback on okhttp's own thread, so callers must
 * switch threads before touching views.
 */
package com.elmevan.exsd.common.util.http;

import android.text.TextUtils;

import com.elmevan.exsd.application.MyApplication;
import com.elmevan.exsd.common.util.UserSession;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends the app's POSTs with okhttp. Every request carries the stored session token in the header
 * "token". The system property exsd.server (e.g. http://127.0.0.1:8080), when set, replaces the
 * scheme, host and port of every URL.
 */
public class HttpRequest {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final MediaType FILE = MediaType.parse("application/octet-stream");

    private static HttpRequest instance;

    private final OkHttpClient client = new OkHttpClient();

    private HttpRequest() {
    }

    /**
     * Synchronized so that two threads calling this first at the same time still get a single
     * instance and a single client.
     */
    public static synchronized HttpRequest getInstance() {
        if (instance == null) {
            instance = new HttpRequest();
        }
        return instance;
    }

    /**
     * A null body is sent as "{}".
     */
    public void postParams(String url, JSONObject body, HttpCallback cb) {
        String json = body == null ? "{}" : body.toString();
        send(url, RequestBody.create(JSON, json), cb);
    }

    /**
     * Each map value is a java.io.File, sent as a part named fileField.
     */
    public void postMultipart(String url, String fileField, HashMap<String, Object> pathToFile, HttpCallback cb) {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        // Parts go out in the map's iteration order, which a HashMap does not tie to insertion
        // order. The keys are never sent, and a value that is not a File throws ClassCastException
        // here.
        for (Map.Entry<String, Object> entry : pathToFile.entrySet()) {
            File file = (File) entry.getValue();
            builder.addFormDataPart(fileField, file.getName(), RequestBody.create(FILE, file));
        }
        send(url, builder.build(), cb);
    }

    private void send(String url, RequestBody body, final HttpCallback cb) {
        String token = UserSession.getInstance().getToken(MyApplication.getInstance());
        Request request = new Request.Builder().url(redirect(url)).header("token", token).post(body).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                cb.onFailure(call, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // Every status code reaches onSuccess with the body text; only a failure to
                    // read the body becomes onFailure.
                    cb.onSuccess(response.body().string());
                } catch (IOException e) {
                    cb.onFailure(call, e);
                } finally {
                    // Closing in finally frees the connection whether or not reading succeeded.
                    response.close();
                }
            }
        });
    }

    private static HttpUrl redirect(String url) {
        HttpUrl target = HttpUrl.get(url);
        String server = System.getProperty("exsd.server");
        if (TextUtils.isEmpty(server)) {
            return target;
        }
        HttpUrl base = HttpUrl.get(server);
        // Path, query and fragment of the target are kept and only scheme, host and port change;
        // for example, a target on port 443 with the property naming port 8080 goes to port 8080
        // with the same path.
        return target.newBuilder().scheme(base.scheme()).host(base.host()).port(base.port()).build();
    }
}
