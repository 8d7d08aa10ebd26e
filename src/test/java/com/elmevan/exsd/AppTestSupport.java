/*
 * Gathers the static helpers that the Robolectric tests share. server() starts one StubServer per
 * JVM and writes its base URL into the exsd.server property. start, signIn and other helpers call
 * it first, so the server and its store are shared by every test in the run. await drives the main
 * looper until a condition holds, and dialogShowing and pickPhoto build on it. signIn writes the
 * session the same way the login screen does, and the small readers wrap findViewById and
 * Robolectric's toast and started-activity queues.
 */
package com.elmevan.exsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.elmevan.exsd.common.util.UserSession;
import com.elmevan.exsd.common.util.http.HttpRequest;
import com.elmevan.exsd.my.vo.UserInfoVo;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import okhttp3.OkHttpClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import stubs.server.StubServer;

/**
 * Shared test support: the stand-in server, waiting on the main looper, a signed-in user, and the screen steps
 * several tests take (start a screen, type, read, the next screen, toasts, dialogs, a photo picked from the album).
 */
public final class AppTestSupport {

    /**
     * Created once and kept for the whole JVM; its store keeps what earlier tests changed.
     */
    private static StubServer server;

    private AppTestSupport() {
    }

    /** Starts the stand-in server once, on a free port, and points the app's URLs at it. */
    public static synchronized StubServer server() {
        if (server == null) {
            server = StubServer.start(0);
        }
        // The property is written on every call, so calling server() again restores the URL after
        // a test has pointed it elsewhere.
        System.setProperty("exsd.server", server.baseUrl());
        return server;
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    public static void await(BooleanSupplier condition) {
        // The deadline is wall-clock time. The looper is idled before each check so answers
        // already posted are handled before the condition is read.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws, so the loop ends here once ten seconds pass without the condition
                // holding.
                fail("condition not met within 10 s");
            }
            try {
                // A short pause between checks lets HTTP threads post their answers to the looper.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** A field of the stand-in pull-to-refresh layout (status 0 is idle). */
    public static Object swipeField(SwipeToLoadLayout swipe, String name) throws ReflectiveOperationException {
        // Reads a private field by reflection, so the given name must match a field declared in
        // SwipeToLoadLayout.
        Field field = SwipeToLoadLayout.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(swipe);
    }

    /** True when the app has no HTTP call running (the answers already posted to the main looper). */
    public static boolean httpIdle() {
        try {
            Field client = HttpRequest.class.getDeclaredField("client");
            client.setAccessible(true);
            // Reads HttpRequest's private OkHttp client and counts the dispatcher's running calls;
            // a reflection failure becomes an AssertionError so the test fails.
            return ((OkHttpClient) client.get(HttpRequest.getInstance())).dispatcher().runningCallsCount() == 0;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A new server session for the seeded user with this phone, stored as login stores it; returns the token. */
    public static String signIn(String phone) {
        StubServer s = server();
        JsonObject user = s.store.userByPhone(phone);
        // The user must already be seeded in the store under this phone; the new session yields a
        // token that the server will accept.
        String token = s.store.newSession(user);
        Context context = RuntimeEnvironment.getApplication();
        UserSession session = UserSession.getInstance();
        // Same order as LoginActivity.onLoginResult: token, expiry, user info, then markLoggedIn
        // after the user info it reads, then the phone history. The user JSON is saved as the
        // server holds it, without the isRealName conversion that the login screen applies.
        session.setToken(context, token);
        session.setExpiry(context, s.store.expiryOf(token));
        session.saveUserInfo(context, new Gson().fromJson(user, UserInfoVo.class));
        session.markLoggedIn(context);
        session.addHistoryPhone(context, phone);
        return token;
    }

    /** Starts the stand-in server and the activity (created, started, resumed, visible). */
    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        server();
        // setup() takes the activity through create, start, resume and visible in one call.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    public static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    public static String str(int id, Object... args) {
        // Formats the string resource with the given args through the application context.
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    /** The latest toast's text, null when none was shown. */
    public static String toast() {
        // Returns null instead of throwing when no toast has been shown.
        return ShadowToast.getTextOfLatestToast() == null ? null : ShadowToast.getTextOfLatestToast().toString();
    }

    /** The class of the next activity the screen started, null when none. */
    public static Class<?> next(Activity a) {
        // getNextStartedActivity removes the intent from the queue, so a second call sees the
        // following start.
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : shadowOf(i).getIntentClass();
    }

    /** The intent of the next activity the screen started, which must open the expected class. */
    public static Intent next(Activity a, Class<?> expected) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(expected.getName(), i.getComponent().getClassName());
        return i;
    }

    /** Waits for a dialog holding this view (not the loading one) to show. */
    public static Dialog dialogShowing(int viewId) {
        // Requiring the view inside the dialog skips the loading dialog, which may be the latest
        // one while a request runs.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(viewId) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** The album: a picked image's content Uri answers the file path in MediaStore's DATA column. */
    public static class Album extends ContentProvider {
        /**
         * Static so that pickPhoto can set the path that query answers; each pick overwrites it.
         */
        public static String path;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) {
            // The uri, projection and selection are ignored: every query returns one row holding
            // path in the DATA column.
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            c.addRow(new Object[]{path});
            return c;
        }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String sel, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String sel, String[] args) { return 0; }
    }

    /** Taps the photo slot, chooses the album, answers the pick with a fresh PNG file and waits until the image holds it. */
    public static void pickPhoto(Activity a, int slot, View image) throws Exception {
        File photo = File.createTempFile("photo", ".png");
        // Writes PNG header bytes into a fresh temp file, whose path the album then answers.
        Files.write(photo.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        Album.path = photo.getPath();
        // The authority matches the content Uri given as the pick result below, so resolving that
        // Uri reaches Album.
        Robolectric.setupContentProvider(Album.class, "exsd.album");
        // Storage is granted before the tap so the pick is not held up by a permission request.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a.findViewById(slot).performClick();
        // The slot opens a chooser dialog; tv_select2 is the album choice that gets tapped.
        dialogShowing(R.id.tv_select2).findViewById(R.id.tv_select2).performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        // Answers the pending album request with RESULT_OK and the Album Uri, as the system picker
        // would.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://exsd.album/1")));
        // Waiting until the image's tag names an existing file shows that the screen has taken in
        // the picked photo.
        await(() -> image.getTag() != null && new File(image.getTag().toString()).isFile());
    }
}
