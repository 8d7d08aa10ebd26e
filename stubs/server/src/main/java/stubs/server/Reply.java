// Part of the stand-in for the app's server (stubs/server): special answers a route can return.
package stubs.server;

import com.google.gson.JsonObject;

/** Answers other than a plain {@code data}: extra top-level keys, or raw bytes. */
public final class Reply {
    final JsonObject top;
    final byte[] bytes;
    final String type;

    private Reply(JsonObject top, byte[] bytes, String type) {
        this.top = top;
        this.bytes = bytes;
        this.type = type;
    }

    /** {@code {code:"10000", msg:"success"}} plus the given keys at top level (they may replace code/msg). */
    public static Object top(JsonObject extraTopLevel) {
        return new Reply(extraTopLevel, null, null);
    }

    /** The bytes themselves with the given content type, no envelope. */
    public static Object raw(byte[] bytes, String contentType) {
        return new Reply(null, bytes, contentType);
    }
}
