// Part of the stand-in for the app's server (stubs/server): in-memory state seeded from seed.json.
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/** Users, sessions, SMS codes and uploaded files. Areas keep their own state in their route classes. */
public final class Store {
    static final long SESSION_MILLIS = 7L * 24 * 3600 * 1000;

    /** The parsed classpath resource /seed.json. */
    public final JsonObject seed;
    /** The users (seed key "users"), keys as the app's UserInfoVo JSON. */
    public final List<JsonObject> users = new CopyOnWriteArrayList<>();
    /** Key phone + "|" + codeType → the last code "sent". */
    public final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    /** The folder holding uploaded files served at GET /files/&lt;name&gt;. */
    public final File uploads;

    private final Map<String, Integer> sessionUser = new ConcurrentHashMap<>();
    private final Map<String, Long> sessionExpiry = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger(1000);
    private final SecureRandom random = new SecureRandom();

    public Store() {
        try (Reader r = new InputStreamReader(Store.class.getResourceAsStream("/seed.json"), StandardCharsets.UTF_8)) {
            seed = JsonParser.parseReader(r).getAsJsonObject();
            uploads = Files.createTempDirectory("stub-files").toFile();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        uploads.deleteOnExit();
        if (seed.has("users")) {
            for (JsonElement e : seed.getAsJsonArray("users")) users.add(e.getAsJsonObject());
        }
    }

    public JsonObject userById(int id) {
        for (JsonObject u : users) if (u.get("userId").getAsInt() == id) return u;
        return null;
    }

    public JsonObject userByPhone(String phone) {
        return userBy("phone", phone);
    }

    public JsonObject userByCode(String code) {
        return userBy("userCode", code);
    }

    private JsonObject userBy(String key, String value) {
        for (JsonObject u : users) if (u.has(key) && u.get(key).getAsString().equals(value)) return u;
        return null;
    }

    /** A new random token for the user, valid for 7 days. */
    public String newSession(JsonObject user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        sessionUser.put(token, user.get("userId").getAsInt());
        sessionExpiry.put(token, System.currentTimeMillis() + SESSION_MILLIS);
        return token;
    }

    /** The expiry (epoch millis) of the token, 0 when unknown. */
    public long expiryOf(String token) {
        Long at = token == null ? null : sessionExpiry.get(token);
        return at == null ? 0 : at;
    }

    /** The user of the token, null when missing, unknown or expired. */
    public JsonObject userOfToken(String token) {
        if (token == null || expiryOf(token) < System.currentTimeMillis()) return null;
        return userById(sessionUser.get(token));
    }

    /** A fresh id for a new record (global counter). */
    public int nextId() {
        return ids.incrementAndGet();
    }

    /** "Sends" a 6-digit code: keeps it under phone|codeType and prints it. */
    public String sendSms(String phone, String codeType) {
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(phone + "|" + codeType, code);
        System.out.println("SMS to " + phone + ": " + code);
        return code;
    }
}
