// Part of the stand-in for the app's server (stubs/server): consumption declarations (app-web/declaration/*).
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Declarations a merchant files for a member's purchase, keys as the app's ConsumeVo JSON plus "merchantId".
 * Status: 0 no consumption certificate, 1 certificate under review, 2 withdrawn, 3 review failed (may resubmit),
 * 4 remit certificate awaited, 5 remit under review, 6 approved, 7 failed for good. The stand-in moves
 * 0/3→1 (supplement), 4/3→5 (update) and 0→2 (revoke); review decisions come only from seed.json ("declarations").
 */
final class ConsumeRoutes {
    private final List<JsonObject> rows = new CopyOnWriteArrayList<>();
    private final double shareRate;

    private ConsumeRoutes(JsonObject seed) {
        shareRate = seed.get("shareRate").getAsDouble();
        for (JsonElement e : seed.getAsJsonArray("list")) rows.add(e.getAsJsonObject());
    }

    static void register(StubServer s) {
        ConsumeRoutes r = new ConsumeRoutes(s.store.seed.getAsJsonObject("declarations"));
        String p = "/app-web/declaration/";
        s.route(p + "list", c -> r.page(c, true));
        s.route(p + "ulist", c -> r.page(c, false));
        s.route(p + "get", c -> r.view(r.find(c, false)));
        s.route(p + "insert", r::insert);
        s.route(p + "supplement", c -> r.supplement(c));
        s.route(p + "update", c -> r.update(c));
        s.route(p + "revoke", c -> {
            JsonObject d = r.find(c, true);
            r.expect(d, "0");
            d.addProperty("status", "2");
            return null;
        });
    }

    /** One page {totalPage, list} of the caller's declarations (as merchant or as member), newest first. */
    private Object page(Call c, boolean asMerchant) {
        int me = c.user().get("userId").getAsInt();
        String status = c.str("status");
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject d : rows) {
            int owner = d.get(asMerchant ? "merchantId" : "userId").getAsInt();
            if (owner == me && (status.isEmpty() || status.equals(d.get("status").getAsString()))) mine.add(0, view(d));
        }
        return c.page(mine);
    }

    /** The declaration of body "id" that the caller filed (or, unless merchantOnly, is the member of). */
    private JsonObject find(Call c, boolean merchantOnly) {
        int me = c.user().get("userId").getAsInt(), id = c.num("id");
        for (JsonObject d : rows) {
            if (d.get("id").getAsInt() == id && (d.get("merchantId").getAsInt() == me
                    || !merchantOnly && d.get("userId").getAsInt() == me)) return d;
        }
        throw new ApiError("10002", "declaration not found");
    }

    private void expect(JsonObject d, String... statuses) {
        for (String s : statuses) if (s.equals(d.get("status").getAsString())) return;
        throw new ApiError("10003", "the declaration cannot be changed in this state");
    }

    /** A copy with orderAudit filled: auditStatus 0 failed (3, 7), 1 passed (6), -1 otherwise. */
    private JsonObject view(JsonObject d) {
        JsonObject v = d.deepCopy();
        String s = d.get("status").getAsString();
        JsonObject audit = new JsonObject();
        audit.addProperty("id", d.get("id").getAsString());
        audit.addProperty("auditStatus", "3".equals(s) || "7".equals(s) ? "0" : "6".equals(s) ? "1" : "-1");
        audit.addProperty("auditOpinion", d.has("auditOpinion") ? d.get("auditOpinion").getAsString() : "");
        audit.addProperty("auditTime", d.get("createTime").getAsString());
        v.add("orderAudit", audit);
        return v;
    }

    /** Body {userCode: member number without its letter, phone, commodityName, consumptionMoney}: status 0. */
    private Object insert(Call c) {
        JsonObject merchant = c.user();
        JsonObject member = null;
        for (JsonObject u : c.store.users) {
            if (u.get("userCode").getAsString().substring(1).equals(c.str("userCode"))) member = u;
        }
        if (member == null || !member.get("phone").getAsString().equals(c.str("phone"))) {
            throw new ApiError("10002", "no member with this ID and phone");
        }
        double money = c.dbl("consumptionMoney");
        if (c.str("commodityName").isEmpty() || money <= 0) throw new ApiError("10002", "product and amount are required");
        JsonObject d = new JsonObject();
        int id = c.store.nextId();
        long now = System.currentTimeMillis() / 1000;
        d.addProperty("id", id);
        d.addProperty("merchantId", merchant.get("userId").getAsInt());
        d.addProperty("userId", member.get("userId").getAsInt());
        d.addProperty("userCode", member.get("userCode").getAsString());
        d.addProperty("shopsName", merchant.get("userName").getAsString());
        d.addProperty("orderNo", "D" + now + id);
        d.addProperty("commodityName", c.str("commodityName"));
        d.addProperty("consumptionMoney", String.format(Locale.ROOT, "%.2f", money));
        d.addProperty("rangliMoney", String.format(Locale.ROOT, "%.2f", money * shareRate));
        d.addProperty("status", "0");
        d.addProperty("createTime", String.valueOf(now));
        rows.add(d);
        return view(d);
    }

    /** Body {id, consumptionCertificate, type}: from 0 (or 3 before any remit) to 1. */
    private Object supplement(Call c) {
        JsonObject d = find(c, true);
        if (d.has("transferVoucher") && !d.get("transferVoucher").getAsString().isEmpty()) expect(d, "0");
        expect(d, "0", "3");
        if (c.str("consumptionCertificate").isEmpty()) throw new ApiError("10002", "the certificate is required");
        d.addProperty("consumptionCertificate", c.str("consumptionCertificate"));
        d.addProperty("status", "1");
        return view(d);
    }

    /** Body {id, transferVoucher, transferUserName, transferMoney, type}: from 4 (or 3 after a remit) to 5. */
    private Object update(Call c) {
        JsonObject d = find(c, true);
        if (!d.has("transferVoucher") || d.get("transferVoucher").getAsString().isEmpty()) expect(d, "4");
        expect(d, "4", "3");
        if (c.str("transferVoucher").isEmpty() || c.str("transferUserName").isEmpty()
                || c.dbl("transferMoney") < d.get("rangliMoney").getAsDouble()) {
            throw new ApiError("10002", "voucher, name and a transfer of at least the share amount are required");
        }
        d.addProperty("transferVoucher", c.str("transferVoucher"));
        d.addProperty("transferUserName", c.str("transferUserName"));
        d.addProperty("transferMoney", String.format(Locale.ROOT, "%.2f", c.dbl("transferMoney")));
        d.addProperty("status", "5");
        return view(d);
    }
}
