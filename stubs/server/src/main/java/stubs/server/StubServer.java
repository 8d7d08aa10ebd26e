// Part of the stand-in for the app's server (stubs/server): the HTTP server and its dispatch.
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the app's server: one port on 127.0.0.1, dispatch on the URL path only (any host).
 * <p>Requests: POST with a JSON body (empty = {}), form-urlencoded, or multipart/form-data (parts with a
 * filename go to {@link Call#files}, other fields into {@link Call#body}); query parameters also go into the body.
 * <p>Answers (application/json UTF-8): a route's returned object o gives {@code {code:"10000", msg:"success", data:o}};
 * {@link Reply#top(JsonObject)} gives {@code {code:"10000", msg:"success", <its keys>}} (e.g. uploads' urls);
 * {@link Reply#raw(byte[], String)} sends the bytes as they are; a thrown {@link ApiError} gives {@code {code, msg}};
 * any other exception gives {@code {code:"500", msg}} (HTTP 500, stack trace logged); an unknown path gives
 * {@code {code:"404", msg:"unknown path"}} (HTTP 404).
 * <p>A route path ending in "/*" matches every path under that prefix.
 */
public final class StubServer {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    public final Store store = new Store();
    private final Map<String, Route> routes = new ConcurrentHashMap<>();
    private final HttpServer http;

    private StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        CoreRoutes.register(this);
        BankRoutes.register(this);
        MessageRoutes.register(this);
        AccountRoutes.register(this);
        HomeRoutes.register(this);
        ShopRoutes.register(this);
        ProductRoutes.register(this);
        BrowseRoutes.register(this);
        ConsumeRoutes.register(this);
        MyRoutes.register(this);
    }

    /** Starts a server on the port (0 = a free port). */
    public static StubServer start(int port) {
        try {
            StubServer s = new StubServer(port);
            s.http.start();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(s.baseUrl());
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
    }

    public void route(String path, Route r) {
        routes.put(path, r);
    }

    private Route find(String path) {
        Route r = routes.get(path);
        for (Map.Entry<String, Route> e : routes.entrySet()) {
            String k = e.getKey();
            if (r == null && k.endsWith("/*") && path.startsWith(k.substring(0, k.length() - 1))) r = e.getValue();
        }
        return r;
    }

    private void serve(HttpExchange ex) throws IOException {
        int status = 200;
        JsonObject out = new JsonObject();
        try {
            String path = ex.getRequestURI().getPath();
            Route r = find(path);
            if (r == null) throw new ApiError("404", "unknown path");
            JsonObject body = new JsonObject();
            Map<String, List<File>> files = new LinkedHashMap<>();
            readQuery(ex.getRequestURI().getRawQuery(), body);
            readBody(ex, body, files);
            Object o = r.handle(new Call(path, body, files, store, ex.getRequestHeaders().getFirst("token"), baseUrl()));
            out.addProperty("code", "10000");
            out.addProperty("msg", "success");
            if (o instanceof Reply && ((Reply) o).bytes != null) {
                send(ex, 200, ((Reply) o).type, ((Reply) o).bytes);
                return;
            } else if (o instanceof Reply) {
                for (Map.Entry<String, JsonElement> e : ((Reply) o).top.entrySet()) out.add(e.getKey(), e.getValue());
            } else {
                out.add("data", GSON.toJsonTree(o));
            }
        } catch (ApiError e) {
            status = "404".equals(e.code) && "unknown path".equals(e.getMessage()) ? 404 : 200;
            out = new JsonObject();
            out.addProperty("code", e.code);
            out.addProperty("msg", e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            out = new JsonObject();
            out.addProperty("code", "500");
            out.addProperty("msg", String.valueOf(e.getMessage()));
        }
        send(ex, status, "application/json; charset=UTF-8", GSON.toJson(out).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static void readQuery(String raw, JsonObject body) throws IOException {
        if (raw == null || raw.isEmpty()) return;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8");
            body.addProperty(k, i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
    }

    private void readBody(HttpExchange ex, JsonObject body, Map<String, List<File>> files) throws IOException {
        byte[] in = readAll(ex.getRequestBody());
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("multipart/")) {
            readMultipart(in, type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"), body, files);
        } else if (type.startsWith("application/x-www-form-urlencoded")) {
            readQuery(new String(in, StandardCharsets.UTF_8), body);
        } else if (in.length > 0) {
            JsonElement e = JsonParser.parseString(new String(in, StandardCharsets.UTF_8));
            if (e.isJsonObject()) {
                for (Map.Entry<String, JsonElement> kv : e.getAsJsonObject().entrySet()) body.add(kv.getKey(), kv.getValue());
            }
        }
    }

    /** Splits a multipart body: parts with a filename are saved as uploads (served at /files/), other fields go into body. */
    private void readMultipart(byte[] in, String boundary, JsonObject body, Map<String, List<File>> files) throws IOException {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(in, delim, 0);
        while (at >= 0) {
            int start = at + delim.length + 2; // past the delimiter and its CRLF ("--" after the last one)
            int next = indexOf(in, delim, start);
            if (next < 0 || start > in.length) break;
            int headEnd = indexOf(in, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String head = new String(in, start, headEnd - start, StandardCharsets.UTF_8);
            int from = headEnd + 4, to = next - 2; // the content ends before the CRLF of the next delimiter
            String name = head.replaceAll("(?is).*\\bname=\"([^\"]*)\".*", "$1");
            if (head.matches("(?is).*\\bfilename=\"[^\"]*\".*")) {
                String fn = head.replaceAll("(?is).*\\bfilename=\"([^\"]*)\".*", "$1");
                int dot = fn.lastIndexOf('.');
                File f = new File(store.uploads, "f" + store.nextId() + (dot >= 0 ? fn.substring(dot).replaceAll("[^.A-Za-z0-9]", "") : ""));
                Files.write(f.toPath(), java.util.Arrays.copyOfRange(in, from, to));
                f.deleteOnExit();
                files.computeIfAbsent(name, k -> new ArrayList<>()).add(f);
            } else {
                body.addProperty(name, new String(in, from, to - from, StandardCharsets.UTF_8));
            }
            at = next;
        }
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = from; i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
