// Part of the stand-in for the app's server (stubs/server): browsing shops (cities, near shops, search, detail).
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Reads the shop store of {@link ShopRoutes}: only open shops (auditStatus "2") are browsed. The city list is
 * the region store's cities, grouped by first letter, each with the mean position of its open shops.
 */
final class BrowseRoutes {
    private BrowseRoutes() {
    }

    static void register(StubServer s) {
        s.route("/api-web/cityList", c -> cityList());
        s.route("/shop-web/shop/queryNearShop", BrowseRoutes::nearShops);
        s.route("/shop-web/shopClassification/queryShopsById", BrowseRoutes::queryShops);
        s.route("/shop-web/shop/detail", c -> detail(c.num("id")));
    }

    /** {"A":[{regionId, regionName, lat, lon}], ..., "hot":[cities with open shops]}: "hot" comes last. */
    private static JsonObject cityList() {
        Map<String, JsonArray> byLetter = new TreeMap<>();
        JsonArray hot = new JsonArray();
        List<JsonObject> open = openShops();
        for (JsonElement e : ShopRoutes.regions.getAsJsonArray("city")) {
            JsonObject region = e.getAsJsonObject();
            String name = region.get("name").getAsString();
            JsonObject city = new JsonObject();
            city.add("regionId", region.get("id"));
            city.addProperty("regionName", name);
            double lat = 0, lng = 0;
            int n = 0;
            for (JsonObject shop : open) {
                if (shop.get("city").getAsInt() == region.get("id").getAsInt() && shop.has("lat")) {
                    lat += shop.get("lat").getAsDouble();
                    lng += shop.get("lng").getAsDouble();
                    n++;
                }
            }
            if (n > 0) {
                city.addProperty("lat", String.valueOf(lat / n));
                city.addProperty("lon", String.valueOf(lng / n));
                hot.add(city);
            }
            byLetter.computeIfAbsent(name.substring(0, 1).toUpperCase(Locale.ROOT), k -> new JsonArray()).add(city);
        }
        JsonObject data = new JsonObject();
        for (Map.Entry<String, JsonArray> e : byLetter.entrySet()) data.add(e.getKey(), e.getValue());
        data.add("hot", hot);
        return data;
    }

    /** The open shops of the city (all when no city is given), nearest first when lng/lat are given. */
    private static Object nearShops(Call c) {
        int city = c.num("city");
        boolean at = !c.str("lng").isEmpty() && !c.str("lat").isEmpty();
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject shop : openShops()) {
            if (city != 0 && shop.get("city").getAsInt() != city) continue;
            JsonObject row = ShopRoutes.withNames(shop).deepCopy();
            if (at && shop.has("lat")) {
                double km = km(c.dbl("lat"), c.dbl("lng"), shop.get("lat").getAsDouble(), shop.get("lng").getAsDouble());
                row.addProperty("km", km);
                row.addProperty("distance", km < 1 ? Math.round(km * 1000) + "m" : String.format(Locale.ROOT, "%.1fkm", km));
            }
            list.add(row);
        }
        list.sort((a, b) -> Double.compare(a.has("km") ? a.get("km").getAsDouble() : Double.MAX_VALUE,
                b.has("km") ? b.get("km").getAsDouble() : Double.MAX_VALUE));
        return Call.page(list, 1, Math.max(1, list.size()));
    }

    /** Open shops of a category (classificationId) or whose name holds the keywords, a page at a time. */
    private static Object queryShops(Call c) {
        String category = c.str("classificationId");
        String words = c.str("keywords").trim().toLowerCase(Locale.ROOT);
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject shop : openShops()) {
            boolean match = !category.isEmpty()
                    ? category.equals(shop.get("classificationId").getAsString())
                    : shop.get("shopsName").getAsString().toLowerCase(Locale.ROOT).contains(words);
            if (match) list.add(ShopRoutes.withNames(shop));
        }
        return c.page(list);
    }

    /** The shop with its product groups (commodityGroupEntitylist). */
    private static Object detail(int id) {
        JsonObject shop = ShopRoutes.shopById(id).deepCopy();
        JsonArray groups = new JsonArray();
        for (JsonElement g : ProductRoutes.groupsOf(id)) groups.add(g);
        shop.add("commodityGroupEntitylist", groups);
        return shop;
    }

    private static List<JsonObject> openShops() {
        List<JsonObject> open = new ArrayList<>();
        for (JsonObject shop : ShopRoutes.shops) if ("2".equals(shop.get("auditStatus").getAsString())) open.add(shop);
        return open;
    }

    private static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
