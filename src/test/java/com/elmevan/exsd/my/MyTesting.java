/*
 * Saves deep copies of all StubServer users, then writes them back into the same JsonObjects by
 * matching userId. Sessions that hold those objects therefore see the restored values. Users added
 * after saving are left untouched.
 */
package com.elmevan.exsd.my;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import stubs.server.StubServer;

/** Test helpers of the my area: the server users put back after a test. */
final class MyTesting {
    private static final List<JsonObject> saved = new ArrayList<>();

    private MyTesting() {
    }

    /** Keeps a copy of the server's users, so a test can change them and put them back. */
    static void saveUsers(StubServer server) {
        saved.clear();
        for (JsonObject u : server.store.users) saved.add(u.deepCopy());
    }

    /** Puts back the users as saved (in place: sessions keep pointing at them). */
    static void restoreUsers(StubServer server) {
        for (JsonObject u : server.store.users) {
            for (JsonObject copy : saved) {
                if (copy.get("userId").equals(u.get("userId"))) {
                    // The keys are copied before removal, because removing while iterating the
                    // live keySet would fail.
                    for (String k : new ArrayList<>(u.keySet())) u.remove(k);
                    for (String k : copy.keySet()) u.add(k, copy.get(k));
                }
            }
        }
    }
}
