// Part of the stand-in for the app's server (stubs/server): the main shell (latest app version, the home
// dashboard's figures and the user's data, switching between member and merchant, the VIP application state).
package stubs.server;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;

/** Seeded from the "home" key of seed.json: the latest version and each user's turnover figures. */
final class HomeRoutes {
    private HomeRoutes() {
    }

    static void register(StubServer s) {
        JsonObject home = s.store.seed.getAsJsonObject("home");
        s.route("/api-web/appversion/latestOne", c -> {
            JsonObject v = home.getAsJsonObject("appVersion").deepCopy();
            v.addProperty("downloadUrl", c.baseUrl + "/download/exsd.apk");
            return v;
        });
        // Not a real package: the app's signature check refuses it and says so.
        s.route("/download/exsd.apk", c -> Reply.raw("not a package".getBytes(StandardCharsets.UTF_8),
                "application/vnd.android.package-archive"));
        s.route("/web/user/sysIndex", c -> {
            JsonObject u = c.user();
            int id = u.get("userId").getAsInt();
            int shops = 0;
            for (JsonObject o : c.store.users) {
                if (o.has("referrerId") && o.get("referrerId").getAsInt() == id
                        && o.get("shopsStatus").getAsInt() == 2) shops++;
            }
            JsonObject figures = home.getAsJsonObject("figures");
            JsonObject out = figures.has(String.valueOf(id))
                    ? figures.getAsJsonObject(String.valueOf(id)).deepCopy() : new JsonObject();
            if (!out.has("yesterdayMoney")) out.addProperty("yesterdayMoney", "0.00");
            if (!out.has("totalShareMoney")) out.addProperty("totalShareMoney", "0.00");
            out.addProperty("businessNum", shops);
            out.add("eProportion", home.get("eProportion"));
            out.add("jeProportion", home.get("jeProportion"));
            return out;
        });
        // Login and switchUser answer the stored isRealName, which the app maps (0->1, 1->4, 3->5, 4->6); the app keeps
        // this answer's as it comes, so it carries the mapped code.
        s.route("/web/user/personal", c -> {
            JsonObject u = AccountRoutes.publicUser(c.user());
            String raw = u.get("isRealName").getAsString();
            int i = raw.length() == 1 ? "0134".indexOf(raw) : -1;
            if (i >= 0) u.addProperty("isRealName", String.valueOf("1456".charAt(i)));
            return u;
        });
        s.route("/web/user/switchUser", c -> {
            JsonObject u = c.user();
            String code = u.get("userCode").getAsString();
            boolean toMerchant = code.startsWith("M");
            if (toMerchant && u.get("shopsStatus").getAsInt() != 2) throw new ApiError("20007", "no open shop");
            u.addProperty("userCode", (toMerchant ? "B" : "M") + code.substring(1));
            return AccountRoutes.session(c.store, u);
        });
        // The VIP application: user/vip (upgrade area) keeps it on the user as vipAuditStatus/vipAuditOpinion.
        s.route("/app-web/user/examine", c -> {
            JsonObject u = c.user();
            JsonObject out = new JsonObject();
            out.addProperty("auditStatus", u.has("vipAuditStatus") ? u.get("vipAuditStatus").getAsString() : "-1");
            out.addProperty("auditOpinion", u.has("vipAuditOpinion") ? u.get("vipAuditOpinion").getAsString() : "");
            return out;
        });
    }
}
