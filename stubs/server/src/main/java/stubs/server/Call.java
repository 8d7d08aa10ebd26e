// Part of the stand-in for the app's server (stubs/server): one request as a route sees it.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.List;
import java.util.Map;

/** The request: path, JSON body (form fields and query parameters too), uploaded files, the token's user. */
public final class Call {
    public final String path;
    public final JsonObject body;
    public final Map<String, List<File>> files;
    public final Store store;
    /** The value of the HTTP header "token" ("" when missing). */
    public final String token;
    /** The server's own base URL (for URLs it serves). */
    public final String baseUrl;

    Call(String path, JsonObject body, Map<String, List<File>> files, Store store, String token, String baseUrl) {
        this.path = path;
        this.body = body;
        this.files = files;
        this.store = store;
        this.token = token == null ? "" : token;
        this.baseUrl = baseUrl;
    }

    /** The user of the token; missing/unknown/expired token → ApiError 10001. */
    public JsonObject user() {
        JsonObject u = userOrNull();
        if (u == null) throw new ApiError("10001", "please log in again");
        return u;
    }

    public JsonObject userOrNull() {
        return store.userOfToken(token);
    }

    /** The body value as a string, "" when missing or null. */
    public String str(String key) {
        JsonElement e = body.get(key);
        if (e == null || e.isJsonNull()) return "";
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /** The body value as an int (number or numeric string), 0 when missing or not a number. */
    public int num(String key) {
        return (int) dbl(key);
    }

    public double dbl(String key) {
        String s = str(key).trim();
        try {
            return s.isEmpty() ? 0 : Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** One page {totalPage (at least 1), list} of the rows for the body's page (1-based) and pageSize (20 when missing). */
    public JsonObject page(List<JsonObject> rows) {
        return page(rows, Math.max(1, num("page")), num("pageSize") > 0 ? num("pageSize") : 20);
    }

    /** {totalPage, list}: the rows of that page; totalPage is at least 1. */
    public static JsonObject page(List<JsonObject> rows, int page, int size) {
        JsonArray list = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(rows.size(), page * size); i++) list.add(rows.get(i));
        JsonObject out = new JsonObject();
        out.addProperty("totalPage", Math.max(1, (rows.size() + size - 1) / size));
        out.add("list", list);
        return out;
    }
}
