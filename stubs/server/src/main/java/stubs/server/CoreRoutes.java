// Part of the stand-in for the app's server (stubs/server): uploads and the files they are served as.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

/** Upload ("pictureFile", repeated) → {code, msg, urls}; GET /files/&lt;name&gt; → the saved bytes. */
final class CoreRoutes {
    private CoreRoutes() {
    }

    static void register(StubServer s) {
        s.route("/app-web/file/upload", c -> {
            JsonArray urls = new JsonArray();
            List<File> files = c.files.getOrDefault("pictureFile", Collections.<File>emptyList());
            for (File f : files) urls.add(c.baseUrl + "/files/" + f.getName());
            JsonObject top = new JsonObject();
            top.add("urls", urls);
            return Reply.top(top);
        });
        s.route("/files/*", c -> {
            String name = new File(c.path).getName();
            File f = new File(c.store.uploads, name);
            if (name.isEmpty() || !f.isFile()) throw new ApiError("404", "no such file");
            String type = URLConnection.guessContentTypeFromName(name);
            return Reply.raw(Files.readAllBytes(f.toPath()), type == null ? "application/octet-stream" : type);
        });
    }
}
