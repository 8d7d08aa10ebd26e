// Part of the stand-in for the app's server (stubs/server): messages and notices with read flags per user (seed key "message").
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Messages are {id, userId (0 = every user), messageType (1 notice, 2 consumption, 3 points), messageTitle,
 * messageContent, pushTime (unix seconds), readBy [userIds]}. message/list asks for one type, or 4 for all.
 */
final class MessageRoutes {
    private MessageRoutes() {
    }

    static void register(StubServer s) {
        List<JsonObject> messages = new CopyOnWriteArrayList<>();
        Set<String> read = ConcurrentHashMap.newKeySet();
        JsonObject seed = s.store.seed.has("message") ? s.store.seed.getAsJsonObject("message") : new JsonObject();
        if (seed.has("messages")) {
            for (JsonElement e : seed.getAsJsonArray("messages")) {
                JsonObject m = e.getAsJsonObject();
                if (m.has("readBy")) for (JsonElement u : m.getAsJsonArray("readBy")) read.add(u.getAsInt() + ":" + m.get("id").getAsInt());
                messages.add(m);
            }
        }
        messages.sort((a, b) -> Long.compare(b.get("pushTime").getAsLong(), a.get("pushTime").getAsLong()));

        s.route("/app-web/message/list", c -> {
            int uid = c.user().get("userId").getAsInt();
            int type = c.num("messageType");
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject m : messages) {
                if (visible(m, uid) && (type == 4 || m.get("messageType").getAsInt() == type)) list.add(view(m, uid, read));
            }
            return c.page(list);
        });
        s.route("/app-web/message/read", c -> {
            int uid = c.user().get("userId").getAsInt();
            JsonElement ids = c.body.get("ids");
            List<JsonElement> each = new ArrayList<>();
            if (ids != null && ids.isJsonArray()) ids.getAsJsonArray().forEach(each::add);
            else if (ids != null && !ids.isJsonNull()) each.add(ids);
            for (JsonElement id : each) {
                for (JsonObject m : messages) {
                    if (visible(m, uid) && m.get("id").getAsString().equals(id.getAsString())) read.add(uid + ":" + m.get("id").getAsInt());
                }
            }
            return null;
        });
        s.route("/app-web/message/get", c -> {
            int uid = c.user().get("userId").getAsInt();
            for (JsonObject m : messages) {
                if (visible(m, uid) && m.get("id").getAsInt() == c.num("id")) return view(m, uid, read);
            }
            return null;
        });
    }

    private static boolean visible(JsonObject m, int uid) {
        int to = m.get("userId").getAsInt();
        return to == 0 || to == uid;
    }

    /** The message as the app's MessageVo reads it, with this user's read flag. */
    private static JsonObject view(JsonObject m, int uid, Set<String> read) {
        JsonObject v = new JsonObject();
        v.addProperty("id", m.get("id").getAsInt());
        v.addProperty("messageTitle", m.get("messageTitle").getAsString());
        v.addProperty("messageContent", m.get("messageContent").getAsString());
        v.addProperty("pushTime", m.get("pushTime").getAsString());
        v.addProperty("messageType", m.get("messageType").getAsString());
        v.addProperty("isRead", read.contains(uid + ":" + m.get("id").getAsInt()) ? "1" : "0");
        return v;
    }
}
