// Part of the stand-in for the app's server (stubs/server): a shop's products, product groups and types.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Products (seed key "products": types, groups, items), keyed by the id of a shop in {@link ShopRoutes#shops}.
 * An item holds the keys of the app's BusinessProductVo it keeps (id, shopsId, groupId, commodityTypeId,
 * commodityName, price, status, failureReason, createTime) plus "pictures" (URLs; "/..." is on this server).
 * Status: "2" checking, "3" on sale, "1" off the shelf, "4" check failed. A new product waits in "2"; an edited
 * "4" product goes back to "2"; batchOffline moves 3→1, batchOnline 1→3. Reviews (2→3/4) are a back office's act:
 * only seed.json holds their results. Group 0 is "ungrouped" and is listed first.
 */
public final class ProductRoutes {
    public static final List<JsonObject> types = new CopyOnWriteArrayList<>();
    /** Groups {id, shopsId, groupName}. */
    public static final List<JsonObject> groups = new CopyOnWriteArrayList<>();
    public static final List<JsonObject> items = new CopyOnWriteArrayList<>();

    private ProductRoutes() {
    }

    static void register(StubServer s) {
        JsonObject seed = s.store.seed.getAsJsonObject("products");
        types.clear();
        groups.clear();
        items.clear();
        for (JsonElement e : seed.getAsJsonArray("types")) types.add(e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("groups")) groups.add(e.getAsJsonObject().deepCopy());
        for (JsonElement e : seed.getAsJsonArray("items")) items.add(e.getAsJsonObject().deepCopy());

        String p = "/shop-web/";
        s.route(p + "commodityType/list", c -> types);
        s.route(p + "commodityInfo/list", ProductRoutes::list);
        s.route(p + "commodityInfo/add", c -> {
            JsonObject item = new JsonObject();
            item.addProperty("id", c.store.nextId());
            item.addProperty("shopsId", ownShopId(c));
            item.addProperty("createTime", System.currentTimeMillis());
            edit(c, item);
            item.addProperty("status", "2");
            items.add(item);
            return null;
        });
        s.route(p + "commodityInfo/update", c -> {
            JsonObject item = ownItems(c, c.str("id")).get(0);
            edit(c, item);
            if ("4".equals(item.get("status").getAsString())) item.addProperty("status", "2");
            return null;
        });
        s.route(p + "commodityInfo/batchOffline", c -> move(c, "3", "1"));
        s.route(p + "commodityInfo/batchOnline", c -> move(c, "1", "3"));
        s.route(p + "commodityInfo/batchGroup", c -> {
            List<JsonObject> mine = ownItems(c, c.str("ids"));
            int groupId = ownGroup(c, c.num("groupId"));
            for (JsonObject item : mine) item.addProperty("groupId", groupId);
            return null;
        });
        s.route(p + "commodityInfo/batchDelete", c -> {
            items.removeAll(ownItems(c, c.str("ids")));
            return null;
        });
        s.route(p + "commodityGroup/list", c -> {
            JsonObject out = new JsonObject();
            out.add("list", groupsOf(ownShopId(c)));
            out.addProperty("totalPage", 1);
            return out;
        });
        s.route(p + "commodityGroup/add", c -> {
            int shopId = ownShopId(c);
            JsonObject g = new JsonObject();
            g.addProperty("id", c.store.nextId());
            g.addProperty("shopsId", shopId);
            g.addProperty("groupName", groupName(c, shopId));
            groups.add(g);
            return null;
        });
        s.route(p + "commodityGroup/update", c -> {
            int shopId = ownShopId(c);
            String name = groupName(c, shopId);
            groupById(shopId, c.num("id")).addProperty("groupName", name);
            return null;
        });
        s.route(p + "commodityGroup/delete", c -> {
            int shopId = ownShopId(c);
            groups.remove(groupById(shopId, c.num("groupId")));
            for (JsonObject item : items) {
                if (item.get("shopsId").getAsInt() == shopId && item.get("groupId").getAsInt() == c.num("groupId")) {
                    item.addProperty("groupId", 0);
                }
            }
            return null;
        });
    }

    /** The shop's groups {id, groupName}, "ungrouped" (id 0) first; shop/detail lists them too. */
    public static JsonArray groupsOf(int shopId) {
        JsonArray out = new JsonArray();
        JsonObject none = new JsonObject();
        none.addProperty("id", 0);
        none.addProperty("groupName", "Ungrouped");
        out.add(none);
        for (JsonObject g : groups) {
            if (g.get("shopsId").getAsInt() == shopId) {
                JsonObject v = new JsonObject();
                v.add("id", g.get("id"));
                v.add("groupName", g.get("groupName"));
                out.add(v);
            }
        }
        return out;
    }

    /** A shop's products of a status (and group, when "groupId" is sent), newest first; paged when "page" is sent. */
    private static Object list(Call c) {
        String status = c.str("status");
        boolean byGroup = c.body.has("groupId");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject item : items) {
            if (item.get("shopsId").getAsInt() == c.num("shopsId")
                    && (status.isEmpty() || status.equals(item.get("status").getAsString()))
                    && (!byGroup || item.get("groupId").getAsInt() == c.num("groupId"))) found.add(0, view(c, item));
        }
        int size = c.num("page") > 0 ? Math.max(1, c.num("pageSize")) : Math.max(1, found.size());
        return Call.page(found, Math.max(1, c.num("page")), size);
    }

    /** The product as the app's BusinessProductVo reads it: names filled in, pictures as affixes with full URLs. */
    private static JsonObject view(Call c, JsonObject item) {
        JsonObject v = item.deepCopy();
        v.remove("pictures");
        int shopId = item.get("shopsId").getAsInt();
        for (JsonObject t : types) if (t.get("id").equals(item.get("commodityTypeId"))) v.add("typeName", t.get("typeName"));
        for (JsonElement g : groupsOf(shopId)) {
            if (g.getAsJsonObject().get("id").equals(item.get("groupId"))) v.add("groupName", g.getAsJsonObject().get("groupName"));
        }
        JsonArray urls = new JsonArray();
        JsonArray affixes = new JsonArray();
        for (JsonElement e : item.getAsJsonArray("pictures")) {
            String url = e.getAsString().startsWith("/") ? c.baseUrl + e.getAsString() : e.getAsString();
            urls.add(url);
            JsonObject a = new JsonObject();
            a.addProperty("id", affixes.size() + 1);
            a.add("productId", item.get("id"));
            a.addProperty("shopsId", shopId);
            a.addProperty("filePath", url);
            affixes.add(a);
        }
        v.add("commodityPicture", urls);
        v.add("commodityAffixEntityList", affixes);
        return v;
    }

    /** Sets the fields the add and update requests send. */
    private static void edit(Call c, JsonObject item) {
        String name = c.str("commodityName").trim();
        if (name.isEmpty() || c.str("price").trim().isEmpty()) throw new ApiError("30001", "name and price are required");
        if (c.str("commodityPictures").isEmpty()) throw new ApiError("30001", "a picture is required");
        item.addProperty("commodityName", name);
        item.addProperty("price", c.dbl("price"));
        item.addProperty("commodityTypeId", c.num("commodityTypeId"));
        item.addProperty("groupId", ownGroup(c, c.num("groupId")));
        JsonArray pictures = new JsonArray();
        for (String url : c.str("commodityPictures").split(",")) if (!url.isEmpty()) pictures.add(url);
        item.add("pictures", pictures);
    }

    private static Object move(Call c, String from, String to) {
        List<JsonObject> mine = ownItems(c, c.str("ids"));
        for (JsonObject item : mine) {
            if (!from.equals(item.get("status").getAsString())) throw new ApiError("30003", "a product is not in that state");
        }
        for (JsonObject item : mine) item.addProperty("status", to);
        return null;
    }

    /** The caller's products with the comma-separated ids; ApiError when none is sent or one is not theirs. */
    private static List<JsonObject> ownItems(Call c, String ids) {
        int shopId = ownShopId(c);
        List<JsonObject> out = new ArrayList<>();
        for (String id : ids.split(",")) {
            JsonObject found = null;
            for (JsonObject item : items) {
                if (item.get("id").getAsString().equals(id.trim()) && item.get("shopsId").getAsInt() == shopId) found = item;
            }
            if (found == null) throw new ApiError("30002", "no such product");
            out.add(found);
        }
        return out;
    }

    /** The caller's shop id; ApiError 10001 without a session, 20001 without a shop. */
    private static int ownShopId(Call c) {
        JsonObject shop = ShopRoutes.shopOfUser(c.user().get("userId").getAsInt());
        if (shop == null) throw new ApiError("20001", "no shop");
        return shop.get("id").getAsInt();
    }

    /** The group id when it is 0 or one of the caller's groups. */
    private static int ownGroup(Call c, int groupId) {
        if (groupId != 0) groupById(ownShopId(c), groupId);
        return groupId;
    }

    private static JsonObject groupById(int shopId, int id) {
        for (JsonObject g : groups) if (g.get("id").getAsInt() == id && g.get("shopsId").getAsInt() == shopId) return g;
        throw new ApiError("30004", "no such group");
    }

    /** The body's trimmed groupName; ApiError when it is empty or another group of the shop has it. */
    private static String groupName(Call c, int shopId) {
        String name = c.str("groupName").trim();
        if (name.isEmpty()) throw new ApiError("30005", "the group name is empty");
        for (JsonObject g : groups) {
            if (g.get("shopsId").getAsInt() == shopId && g.get("groupName").getAsString().equals(name)
                    && g.get("id").getAsInt() != c.num("id")) throw new ApiError("30006", "the group already exists");
        }
        return name;
    }
}
