// Part of the stand-in for the app's server (stubs/server): profile, security, articles, feedback, real-name
// verification, referrals and the VIP upgrade application.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Acts on the token's user (store.users), so a changed password or phone is what login checks next.
 * Kept on the user JsonObject: "twoPassword" (md5), "feedback" [texts], "realNameAudit" {realName, idCard, status, opinion, frontPic,
 * backPic, fullPic}, "vipAuditStatus", "vipAuditOpinion", "vipConsumptionPath" (user/examine reports the first two) and
 * "phoneStep1" (updateRegPhone1 passed). Seed key "my": {articles:[{id, articleTitle, articleContent}]}.
 */
final class MyRoutes {
    private MyRoutes() {
    }

    static void register(StubServer s) {
        s.route("/web/user/update", c -> {
            JsonObject u = c.user();
            if (c.body.has("userName")) u.addProperty("userName", c.str("userName"));
            if (c.body.has("email")) u.addProperty("email", c.str("email"));
            if (c.body.has("sex")) u.addProperty("sex", c.str("sex"));
            if (c.body.has("picPath")) u.addProperty("logoImg", c.str("picPath"));
            if (c.body.has("brithday")) {
                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                f.setTimeZone(TimeZone.getDefault());
                u.addProperty("brithday", String.valueOf(f.parse(c.str("brithday")).getTime() / 1000));
            }
            return null;
        });
        s.route("/web/user/updatePasswod", c -> {
            JsonObject u = c.user();
            if (!u.get("password").getAsString().equalsIgnoreCase(c.str("oldPassword"))) {
                throw new ApiError("20001", "The old password is wrong");
            }
            u.addProperty("password", c.str("password").toLowerCase(Locale.US));
            return null;
        });
        s.route("/web/user/setTwoPwd", c -> {
            JsonObject u = c.user();
            AccountRoutes.checkCode(c, u.get("phone").getAsString(), "5", c.str("phoneCode"));
            u.addProperty("twoPassword", AccountRoutes.md5(c.str("password")));
            return null;
        });
        s.route("/web/user/updateRegPhone1", c -> {
            JsonObject u = c.user();
            AccountRoutes.checkCode(c, u.get("phone").getAsString(), "3", c.str("phoneCode"));
            u.addProperty("phoneStep1", true);
            return null;
        });
        s.route("/web/user/updateRegPhone2", c -> {
            JsonObject u = c.user();
            if (!u.has("phoneStep1")) throw new ApiError("20003", "Please verify the current phone first");
            String phone = c.str("phone");
            if (c.store.userByPhone(phone) != null) throw new ApiError("20004", "This phone number is already registered");
            AccountRoutes.checkCode(c, phone, "4", c.str("phoneCode"));
            u.remove("phoneStep1");
            u.addProperty("phone", phone);
            return null;
        });
        s.route("/web/artic/list", c -> {
            JsonArray list = new JsonArray();
            for (JsonElement e : area(c).getAsJsonArray("articles")) {
                JsonObject a = new JsonObject();
                a.add("id", e.getAsJsonObject().get("id"));
                a.add("articleTitle", e.getAsJsonObject().get("articleTitle"));
                list.add(a);
            }
            return list;
        });
        s.route("/web/artic/get", c -> {
            for (JsonElement e : area(c).getAsJsonArray("articles")) {
                if (e.getAsJsonObject().get("id").getAsInt() == c.num("id")) return e;
            }
            throw new ApiError("20005", "No such article");
        });
        s.route("/web/feedback", c -> {
            JsonObject u = c.user();
            if (c.str("content").trim().isEmpty()) throw new ApiError("20006", "The content cannot be empty");
            if (!u.has("feedback")) u.add("feedback", new JsonArray());
            u.getAsJsonArray("feedback").add(c.str("content"));
            return null;
        });
        s.route("/api-web/verify/checkRealName", c -> {
            JsonObject u = c.user();
            if (u.has("realNameAudit")) return u.get("realNameAudit");
            JsonObject a = new JsonObject();
            a.addProperty("realName", u.has("realName") ? u.get("realName").getAsString() : "");
            a.addProperty("idCard", "");
            a.addProperty("status", "");
            a.addProperty("opinion", "");
            return a;
        });
        s.route("/api-web/verify/realName", c -> {
            JsonObject u = c.user();
            JsonObject a = new JsonObject();
            for (String k : new String[]{"realName", "idCard", "frontPic", "backPic", "fullPic"}) a.addProperty(k, c.str(k));
            a.addProperty("status", "1");
            a.addProperty("opinion", "");
            u.add("realNameAudit", a);
            u.addProperty("realName", c.str("realName"));
            u.addProperty("isRealName", "1");
            return null;
        });
        s.route("/web/recommend/list", c -> {
            JsonObject u = c.user();
            int me = u.get("userId").getAsInt();
            int page = Math.max(1, c.num("page"));
            int size = c.num("pageSize") > 0 ? c.num("pageSize") : 20;
            List<JsonObject> mine = new ArrayList<>();
            for (JsonObject o : c.store.users) {
                if (o.has("referrerId") && o.get("referrerId").getAsInt() == me) mine.add(o);
            }
            JsonArray list = new JsonArray();
            for (int i = (page - 1) * size; i < Math.min(mine.size(), page * size); i++) {
                JsonObject o = mine.get(i), r = new JsonObject();
                for (String k : new String[]{"userCode", "phone", "realName"}) r.addProperty(k, o.has(k) ? o.get(k).getAsString() : "");
                r.addProperty("createTime", o.has("createTime") ? o.get("createTime").getAsString() : "0");
                list.add(r);
            }
            JsonObject parent = u.has("referrerId") ? c.store.userById(u.get("referrerId").getAsInt()) : null;
            JsonObject d = new JsonObject();
            d.addProperty("parentUserCode", parent == null ? "" : parent.get("userCode").getAsString());
            d.addProperty("total", mine.size());
            d.addProperty("totalPage", (mine.size() + size - 1) / size);
            d.addProperty("page", page);
            d.add("list", list);
            return d;
        });
        s.route("/app-web/user/vip", c -> {
            JsonObject u = c.user();
            if (c.str("consumptionPath").isEmpty()) throw new ApiError("20008", "Please upload the payment proof");
            u.addProperty("vipAuditStatus", "1");
            u.addProperty("vipAuditOpinion", "");
            u.addProperty("vipConsumptionPath", c.str("consumptionPath"));
            return null;
        });
    }

    private static JsonObject area(Call c) {
        return c.store.seed.getAsJsonObject("my");
    }
}
