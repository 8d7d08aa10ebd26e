package com.elmevan.exsd.my;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.widget.ImageView;

import com.elmevan.exsd.AppTestSupport;
import com.elmevan.exsd.R;
import com.google.gson.JsonObject;

import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import stubs.server.StubServer;

import static org.robolectric.Shadows.shadowOf;

/** Test helpers of the my area: a photo picked from the album, and the server users put back after a test. */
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
                    for (String k : new ArrayList<>(u.keySet())) u.remove(k);
                    for (String k : copy.keySet()) u.add(k, copy.get(k));
                }
            }
        }
    }

    /** Answers a picked image's MediaStore DATA column with a real file. */
    public static class Picks extends ContentProvider {
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(projection);
            c.addRow(new Object[]{path});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues v) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    /** Taps the photo slot, chooses the album and answers the pick with a fresh PNG file. */
    static void pickPhoto(Activity a, int slot, ImageView image) throws Exception {
        File f = File.createTempFile("pick", ".png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        }
        Picks.path = f.getAbsolutePath();
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a.findViewById(slot).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_select2).performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://my.picks/1")));
        AppTestSupport.await(() -> image.getTag() != null && new File(image.getTag().toString()).isFile());
    }

}
