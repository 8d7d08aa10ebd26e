// Part of the stand-in for the app's server (stubs/server): accounts (register, login, SMS codes, password reset,
// a user's public data by code).
package stubs.server;

import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Passwords are kept as lower-case md5 hex. Register receives the plain password and hashes it; login,
 * forgetPasswod (and updatePasswod) receive md5 hex. A failed login answers "20003", never "10001".
 */
final class AccountRoutes {
    private AccountRoutes() {
    }

    static void register(StubServer s) {
        s.route("/api-web/verify/sendPhoneCode", c -> {
            if (c.str("phone").isEmpty()) throw new ApiError("20001", "phone is required");
            c.store.sendSms(c.str("phone"), c.str("codeType"));
            return null;
        });
        s.route("/api-web/verify/validatePhoneCode", c -> {
            checkCode(c, c.str("phone"), c.str("codeType"), c.str("phoneCode"));
            return null;
        });
        s.route("/api-web/user/personalbase", c -> publicUser(byCode(c.store, c.str("userCode"))));
        s.route("/web/user/register", c -> {
            String phone = c.str("login_name");
            JsonObject referrer = c.store.userById(c.num("user_id"));
            if (referrer == null) throw new ApiError("20004", "the referrer is unknown");
            if (c.store.userByPhone(phone) != null) throw new ApiError("20005", "this phone is already registered");
            if (c.str("password").length() < 6) throw new ApiError("20006", "the password is too short");
            checkCode(c, phone, "1", c.str("phone_code"));
            c.store.smsCodes.remove(phone + "|1");
            int id = c.store.nextId();
            JsonObject u = new JsonObject();
            u.addProperty("userId", id);
            u.addProperty("userCode", "M" + (10000 + id));
            u.addProperty("phone", phone);
            u.addProperty("password", md5(c.str("password")));
            for (String k : new String[]{"userName", "realName", "brithday", "email", "logoImg"}) u.addProperty(k, "");
            u.addProperty("isRealName", "0");
            u.addProperty("shopsStatus", 0);
            u.addProperty("userLev", "1");
            u.addProperty("userTypeId", 2);
            u.addProperty("sex", "1");
            for (String k : new String[]{"overMoney", "freezeMoney"}) u.addProperty(k, "0.00");
            for (String k : new String[]{"integral", "integralA", "integralB"}) u.addProperty(k, "0");
            u.addProperty("referrerId", referrer.get("userId").getAsInt());
            c.store.users.add(u);
            return null;
        });
        s.route("/web/user/login", c -> {
            JsonObject u = c.store.userByPhone(c.str("phone"));
            if (u == null || !u.get("password").getAsString().equalsIgnoreCase(c.str("password"))) {
                throw new ApiError("20003", "wrong phone or password");
            }
            return session(c.store, u);
        });
        s.route("/web/user/forgetPasswod", c -> {
            String phone = c.str("phone");
            JsonObject u = c.store.userByPhone(phone);
            if (u == null) throw new ApiError("20004", "this phone is not registered");
            checkCode(c, phone, "8", c.str("phoneCode"));
            if (c.str("password").isEmpty()) throw new ApiError("20006", "the password is required");
            c.store.smsCodes.remove(phone + "|8");
            u.addProperty("password", c.str("password").toLowerCase());
            return null;
        });
    }

    /** A new token for the user, as login and switchUser answer it (LoginVo). */
    static JsonObject session(Store store, JsonObject u) {
        String token = store.newSession(u);
        JsonObject out = new JsonObject();
        out.addProperty("token", token);
        out.addProperty("expiry", store.expiryOf(token));
        out.add("data", publicUser(u));
        return out;
    }

    /** The user as the app's UserInfoVo reads it: "id" is the userId, no password. */
    static JsonObject publicUser(JsonObject u) {
        JsonObject out = u.deepCopy();
        out.remove("password");
        out.add("id", u.get("userId"));
        return out;
    }

    /** A user code names the user whatever its prefix: B10001 and M10001 are the same user. */
    static JsonObject byCode(Store store, String code) {
        String number = code.length() > 1 ? code.substring(1) : "";
        for (JsonObject u : store.users) {
            if (!number.isEmpty() && u.get("userCode").getAsString().substring(1).equals(number)) return u;
        }
        throw new ApiError("20004", "no user with this code");
    }

    static void checkCode(Call c, String phone, String codeType, String code) {
        String sent = c.store.smsCodes.get(phone + "|" + codeType);
        if (sent == null || !sent.equals(code)) throw new ApiError("20002", "the verification code is wrong");
    }

    static String md5(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, d));
    }
}
