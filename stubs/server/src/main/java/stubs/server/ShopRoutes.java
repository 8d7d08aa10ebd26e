// Part of the stand-in for the app's server (stubs/server): shops, shop applications and shop real-name.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The store of shops (seed key "shop"): each shop is one JsonObject with the keys of the app's BusinessVo and
 * BusinessSimpleVo, plus userId (its owner, 0 for none), lng and lat. A shop is an application while its
 * auditStatus is "1" (reviewing) or "0" (rejected, auditOpinion says why); "2" is a reviewed, open shop.
 * Other areas' route classes read and change these lists directly.
 */
public final class ShopRoutes {
    public static final List<JsonObject> shops = new CopyOnWriteArrayList<>();
    /** Shop categories {id, name}. */
    public static final List<JsonObject> classifications = new CopyOnWriteArrayList<>();
    /** Regions {province:[...], city:[...], district:[...]}, items {id, parentId, name}. */
    public static JsonObject regions = new JsonObject();
    /** Shop real-name submissions: the request keys plus userId. */
    public static final List<JsonObject> realNames = new CopyOnWriteArrayList<>();

    private ShopRoutes() {
    }

    static void register(StubServer s) {
        JsonObject seed = s.store.seed.getAsJsonObject("shop");
        shops.clear();
        classifications.clear();
        realNames.clear();
        for (JsonElement e : seed.getAsJsonArray("shops")) shops.add(e.getAsJsonObject().deepCopy());
        for (JsonElement e : seed.getAsJsonArray("classifications")) classifications.add(e.getAsJsonObject());
        regions = seed.getAsJsonObject("regions");

        s.route("/api-web/getBaseRegionAll", c -> regions);
        s.route("/shop-web/shopClassification/list", c -> classifications);
        s.route("/shop-web/shop/apply", ShopRoutes::apply);
        s.route("/shop-web/shop/examine", c -> ownShop(c.user()));
        s.route("/shop-web/shop/checkShopStatus", c -> ownShop(c.user()));
        s.route("/shop-web/shop/getShopByUserId", c -> ownShop(c.store.userById(c.num("userId"))));
        s.route("/shop-web/shop/examineUnion", c -> shopById(c.num("id")));
        s.route("/shop-web/shop/updateShopInfo", c -> {
            JsonObject shop = shopById(c.num("id"));
            if (shop.get("userId").getAsInt() != c.user().get("userId").getAsInt()) throw new ApiError("20002", "not your shop");
            shop.addProperty("facadePhoto", c.str("facadePhoto"));
            return null;
        });
        s.route("/api-web/shop/realName", c -> {
            JsonObject user = c.user();
            JsonObject r = c.body.deepCopy();
            r.add("userId", user.get("userId"));
            realNames.add(r);
            // the audit that verify/checkRealName reports (MyRoutes keeps it on the user)
            JsonObject audit = new JsonObject();
            audit.addProperty("realName", c.str("legalName"));
            audit.addProperty("idCard", c.str("legalIdcard"));
            audit.addProperty("status", "1");
            audit.addProperty("opinion", "");
            user.add("realNameAudit", audit);
            user.addProperty("isRealName", "1");
            return null;
        });
    }

    /** Creates or replaces the caller's application; it is then under review. */
    private static Object apply(Call c) {
        JsonObject user = c.user();
        int userId = user.get("userId").getAsInt();
        JsonObject shop = shopOfUser(userId);
        if (shop == null) {
            shop = new JsonObject();
            shop.addProperty("id", c.store.nextId());
            shop.addProperty("userId", userId);
            shops.add(shop);
        }
        for (String k : new String[]{"shopsName", "shopsAddress", "shopsLinkman", "shopsLinkphone", "licenseNumber",
                "businessLicense", "legalPic1", "holdPic", "facadePhoto", "proxyPic"}) {
            shop.addProperty(k, c.str(k));
        }
        // the ID card's back is sent as legalPic2 and read back as legalPic
        shop.addProperty("legalPic", c.str("legalPic2"));
        for (String k : new String[]{"classificationId", "province", "city", "county", "area"}) {
            shop.addProperty(k, c.num(k));
        }
        setAudit(shop, c.store, "1", "");
        return null;
    }

    /** Sets a shop's audit state and its owner's shopsStatus (user/personal): 1 reviewing, 2 open, 3 rejected. */
    public static void setAudit(JsonObject shop, Store store, String auditStatus, String opinion) {
        shop.addProperty("auditStatus", auditStatus);
        shop.addProperty("auditOpinion", opinion);
        JsonObject owner = store.userById(shop.get("userId").getAsInt());
        if (owner != null) owner.addProperty("shopsStatus", "0".equals(auditStatus) ? 3 : Integer.parseInt(auditStatus));
    }

    public static JsonObject shopOfUser(int userId) {
        for (JsonObject shop : shops) if (shop.get("userId").getAsInt() == userId) return shop;
        return null;
    }

    /** The shop with the id; ApiError when there is none. */
    public static JsonObject shopById(int id) {
        for (JsonObject shop : shops) if (shop.get("id").getAsInt() == id) return withNames(shop);
        throw new ApiError("20001", "no such shop");
    }

    private static JsonObject ownShop(JsonObject user) {
        JsonObject shop = user == null ? null : shopOfUser(user.get("userId").getAsInt());
        if (shop == null) throw new ApiError("20001", "no shop application");
        return withNames(shop);
    }

    /** The shop with its category name and region text (shopsAddress2) filled in from the ids. */
    public static JsonObject withNames(JsonObject shop) {
        int cls = shop.get("classificationId").getAsInt();
        for (JsonObject k : classifications) if (k.get("id").getAsInt() == cls) shop.add("classificationName", k.get("name"));
        String province = regionName("province", shop.get("province").getAsInt());
        String city = regionName("city", shop.get("city").getAsInt());
        String district = regionName("district", Math.max(shop.get("county").getAsInt(), shop.get("area").getAsInt()));
        shop.addProperty("shopsAddress2", (province.equals(city) ? province : province + " " + city) + " " + district);
        return shop;
    }

    private static String regionName(String level, int id) {
        JsonArray items = regions.getAsJsonArray(level);
        for (JsonElement e : items) if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject().get("name").getAsString();
        return "";
    }
}
