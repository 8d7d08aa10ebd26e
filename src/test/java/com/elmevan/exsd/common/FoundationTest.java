/*
 * Drives the app's shared plumbing under Robolectric. The JSON poster and the uploader report back
 * as messages to a WeakHandler subclass that copies each message's what and obj. Each test waits
 * on that record, then checks the parsed object, the session side effects or the failure path. The
 * other tests call the preference, storage-path, bitmap-saving and string helpers directly and
 * assert their outputs on sample values. JUnit builds a new instance per test, so each test starts
 * with an empty record.
 */
package com.elmevan.exsd.common;

import static com.elmevan.exsd.AppTestSupport.await;
import static com.elmevan.exsd.AppTestSupport.server;
import static com.elmevan.exsd.AppTestSupport.signIn;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Message;

import com.elmevan.exsd.common.api.FileUploader;
import com.elmevan.exsd.common.storage.AppStorage;
import com.elmevan.exsd.common.util.BitmapSaver;
import com.elmevan.exsd.common.util.HttpRequester;
import com.elmevan.exsd.common.util.PrefsUtil;
import com.elmevan.exsd.common.util.StringUtil;
import com.elmevan.exsd.common.util.UserSession;
import com.elmevan.exsd.common.util.WeakHandler;
import com.elmevan.exsd.common.vo.BaseVo;
import com.elmevan.exsd.common.vo.UploadVo;
import com.elmevan.exsd.my.vo.UserInfoVo;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import stubs.server.Reply;

@RunWith(RobolectricTestRunner.class)
public class FoundationTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final Object owner = new Object();
    /**
     * Every posted result from every request lands in this one recorder, and post reads only the
     * first entry. A test that makes a second request must clear the record first, as
     * failuresPostTheFailCode does.
     */
    private final Recorder handler = new Recorder(owner);

    /** Keeps what and obj of each message (the Message itself is recycled after dispatch). */
    static class Recorder extends WeakHandler<Object> {
        final List<Object[]> got = new ArrayList<>();

        Recorder(Object owner) {
            super(owner);
        }

        @Override
        public void onMessage(Object owner, Message msg) {
            // Index 0 holds the what code (1 or 2 from post, 4097 or 4098 from upload) and index 1
            // the payload: a parsed object, raw text or null.
            got.add(new Object[]{msg.what, msg.obj});
        }
    }

    /**
     * Posts to the path on the fixed host with null parameters, asking for what 1 on success and 2
     * on failure, with the reply parsed as BaseVo<UserInfoVo>. It blocks until the recorder holds
     * a message and returns the first one.
     */
    private Object[] post(String path) {
        HttpRequester.getInstance().postJsonTyped("https://www.app.example" + path, handler, null, 1, 2,
                new TypeToken<BaseVo<UserInfoVo>>() {}.getType());
        await(() -> !handler.got.isEmpty());
        return handler.got.get(0);
    }

    @Test
    public void successIsParsedIntoTheTypeAndCarriesTheSessionToken() {
        server().route("/test/me", c -> c.user());
        signIn("13800000001");
        Object[] result = post("/test/me");
        // A what of 1 means the reply came back and parsed into the requested type; the code and
        // user code are read from its body.
        assertEquals(1, result[0]);
        @SuppressWarnings("unchecked")
        BaseVo<UserInfoVo> vo = (BaseVo<UserInfoVo>) result[1];
        assertEquals("10000", vo.getCode());
        assertEquals("B10001", vo.getData().getUserCode());
    }

    @Test
    public void code10001ClearsTheStoredUserAndOpensLogin() {
        server().route("/test/me", c -> c.user());
        signIn("13800000002");
        // Replacing the signed-in token with "unknown" makes the reply carry code 10001. The
        // requester then clears userCode and expiry, which read back as the missing-key defaults
        // "" and 0L, and starts LoginActivity.
        UserSession.getInstance().setToken(context, "unknown");
        Object[] result = post("/test/me");
        assertEquals("10001", ((BaseVo<?>) result[1]).getCode());
        assertEquals("", PrefsUtil.getString(context, "userCode"));
        assertEquals(0L, PrefsUtil.getLong(context, "expiry"));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.elmevan.exsd.my.activity.LoginActivity", started.getComponent().getClassName());
    }

    @Test
    public void failuresPostTheFailCode() {
        // A non-JSON body fails parsing, and the message posted with what 2 carries the raw body
        // text as its obj.
        server().route("/test/garbage", c -> Reply.raw("not json".getBytes(), "text/plain"));
        Object[] result = post("/test/garbage");
        assertArrayEquals(new Object[]{2, "not json"}, result);

        handler.got.clear();
        // Pointing the exsd.server property at port 1 on loopback makes the same request fail at
        // the connection. That is posted as what 2 with a null obj.
        System.setProperty("exsd.server", "http://127.0.0.1:1");
        try {
            result = post("/test/me");
        } finally {
            // Sits in finally so server() also runs when post throws or times out.
            server();
        }
        assertEquals(2, result[0]);
        assertNull(result[1]);
    }

    @Test
    public void uploadReturnsUrlsTheServerServes() throws Exception {
        server();
        File picture = File.createTempFile("pic", ".jpg");
        // Three known bytes, so the test can compare what comes back from the returned URL byte
        // for byte.
        Files.write(picture.toPath(), new byte[]{1, 2, 3});
        HashMap<String, Object> files = new HashMap<>();
        files.put(picture.getPath(), picture);
        // pictureFile is the form field name; the map is keyed by the file's path. 4097 and 4098
        // play the part that 1 and 2 play in post.
        FileUploader.getInstance().upload(handler, "pictureFile", files, 4097, 4098,
                new TypeToken<UploadVo>() {}.getType());
        await(() -> !handler.got.isEmpty());
        UploadVo vo = (UploadVo) handler.got.get(0)[1];
        assertEquals(1, vo.getUrls().size());
        byte[] served = new byte[3];
        // Fetches the first returned URL and reads three bytes, proving the upload stored the
        // file's content.
        new URL(vo.getUrls().get(0)).openStream().read(served);
        assertArrayEquals(new byte[]{1, 2, 3}, served);
    }

    @Test
    public void picturesAreSavedInsideTheTempFolder() {
        // Reports external storage as mounted before the temp path is resolved; the resolved
        // file's parent directory is named temp.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File file = new File(AppStorage.getTempFilePath());
        assertEquals("temp", file.getParentFile().getName());
        Bitmap bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        assertTrue(BitmapSaver.saveBitmap(bitmap, file.getPath()));
        // Saving into a subdirectory that does not exist returns false instead of creating the
        // directory.
        assertFalse(BitmapSaver.saveBitmap(bitmap, new File(file.getParentFile(), "missing/pic.jpg").getPath()));
    }

    @Test
    public void prefsDefaultsForMissingKeys() {
        // Missing keys come back as "", 0, 0L and false rather than null or an exception.
        assertEquals("", PrefsUtil.getString(context, "nothing"));
        assertEquals(0, PrefsUtil.getInt(context, "nothing"));
        assertEquals(0L, PrefsUtil.getLong(context, "nothing"));
        assertTrue(!PrefsUtil.getBoolean(context, "nothing"));
        PrefsUtil.put(context, "businessNum", 3);
        assertEquals(3, PrefsUtil.getInt(context, "businessNum"));
    }

    @Test
    public void numbersAreParsedLeniently() {
        assertEquals(8, StringUtil.toInt("8"));
        assertEquals(2, StringUtil.toInt(2));
        assertEquals(0, StringUtil.toInt(null));
        assertEquals(0, StringUtil.toInt("abc"));
        assertEquals(1600000000L, StringUtil.toLong(" 1600000000 ").longValue());
        assertEquals(0.0, StringUtil.toDouble(""), 0);
        assertEquals(12.5f, StringUtil.toFloat("12.5"), 0);
    }

    @Test
    public void amountsAndNumbersAreFormattedForDisplay() {
        // formatAmount always gives two decimals: "12.5" becomes "12.50" and null becomes "0.00".
        // toPlainString drops exponent notation (1.0E7 becomes "10000000") and trailing zeros
        // ("0.50" becomes "0.5"). formatPhone keeps the first three and last four digits, and
        // maskCardNo shows only the last four after three masked groups.
        assertEquals("12.50", StringUtil.formatAmount("12.5"));
        assertEquals("0.00", StringUtil.formatAmount(null));
        assertEquals("10000000", StringUtil.toPlainString(1.0E7));
        assertEquals("0.5", StringUtil.toPlainString("0.50"));
        assertEquals("", StringUtil.toStr(null));
        assertEquals("138****5678", StringUtil.formatPhone("13812345678"));
        assertEquals("**** **** **** 4321", StringUtil.maskCardNo("6222000011114321"));
    }
}
