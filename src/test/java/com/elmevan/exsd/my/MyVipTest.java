/*
 * Robolectric tests of the VIP upgrade flow, driven through views, with results checked on the
 * server's user records. The first test goes from the upgrade screen to the WX pay screen, which
 * must finish without giving the member an audit status. It then goes to the bank-pay screen,
 * where a submit needs a picked photo and ends with the record holding an audit status and a file
 * path. The second test checks that a camera result given to a recreated bank-pay screen still
 * ends in a copied photo file. User records are saved before and restored after each test, because
 * the flow changes them in place.
 */
package com.elmevan.exsd.my;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.elmevan.exsd.AppTestSupport;
import com.elmevan.exsd.R;
import com.elmevan.exsd.upgradevip.activity.UpGradeVipActivity;
import com.elmevan.exsd.upgradevip.activity.UpGradeVipBankPayActivity;
import com.elmevan.exsd.upgradevip.activity.UpGradeVipWXPayActivity;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import stubs.server.StubServer;

import static com.elmevan.exsd.AppTestSupport.next;
import static com.elmevan.exsd.AppTestSupport.pickPhoto;
import static com.elmevan.exsd.AppTestSupport.str;
import static com.elmevan.exsd.AppTestSupport.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 6: the VIP upgrade (bank transfer, and the WeChat stand-in that upgrades no one). */
@RunWith(RobolectricTestRunner.class)
public class MyVipTest {
    /**
     * Server from AppTestSupport; the tests read and change user records directly through its
     * store.
     */
    private final StubServer server = AppTestSupport.server();

    /**
     * Runs before each test so that changes to user records, such as the removed vipAuditStatus,
     * can be undone afterwards.
     */
    @Before
    public void saveUsers() {
        MyTesting.saveUsers(server);
    }

    @After
    public void restoreUsers() {
        MyTesting.restoreUsers(server);
    }

    @Test
    public void vipUpgradeByBankTransferAndWeChatStandIn() throws Exception {
        // The same object is read again later to see what the app's requests wrote into the
        // member's record.
        JsonObject member = server.store.userByPhone("13800000002");
        // Clearing the status first means the later has() checks can only pass if a request made
        // in this test wrote it.
        member.remove("vipAuditStatus");
        AppTestSupport.signIn("13800000002");
        UpGradeVipActivity vip = Robolectric.buildActivity(UpGradeVipActivity.class).setup().get();
        vip.findViewById(R.id.iv_agree_delegate).performClick();
        // The bank-pay row is still disabled after the agree image is tapped; the tips tap comes
        // next, before any payment row is tapped.
        assertFalse(vip.findViewById(R.id.lly_bank_pay).isEnabled());
        vip.findViewById(R.id.tv_delegate_tips).performClick();
        vip.findViewById(R.id.lly_weixinpay).performClick();
        // next(vip) gives the class of the activity vip last started; the test then builds that
        // screen fresh.
        assertEquals(UpGradeVipWXPayActivity.class, next(vip));
        UpGradeVipWXPayActivity wx = Robolectric.buildActivity(UpGradeVipWXPayActivity.class).setup().get();
        wx.findViewById(R.id.tv_next).performClick();
        // Continuing on the WX screen only finishes it, and the record must still have no audit
        // status, so this path upgrades no one.
        assertTrue(wx.isFinishing());
        assertFalse(member.has("vipAuditStatus"));
        vip.findViewById(R.id.lly_bank_pay).performClick();
        assertEquals(UpGradeVipBankPayActivity.class, next(vip));

        UpGradeVipBankPayActivity bank = Robolectric.buildActivity(UpGradeVipBankPayActivity.class).setup().get();
        // The user code shown on the bank-pay screen must match the value the member's record
        // gives.
        assertEquals("M10002", ((TextView) bank.findViewById(R.id.tv_user_code)).getText().toString());
        bank.findViewById(R.id.btn_bank_enter).performClick();
        // A submit with no photo is refused with the upload-prompt toast.
        assertEquals(str(R.string.str_up_vip_upload), toast());
        // pickPhoto supplies a picture for the photo view, so the next submit goes through.
        pickPhoto(bank, R.id.iv_bank_photo, bank.findViewById(R.id.iv_bank_photo));
        bank.findViewById(R.id.btn_bank_enter).performClick();
        // The upload is asynchronous, so the test polls the record until the status appears, then
        // asserts its value and that the consumption path lies under /files/.
        AppTestSupport.await(() -> member.has("vipAuditStatus"));
        assertEquals("1", member.get("vipAuditStatus").getAsString());
        assertTrue(member.get("vipConsumptionPath").getAsString().contains("/files/"));
        // A confirmation dialog follows the successful submit; confirming it must start another
        // activity.
        MyAccountTest.confirmDialog();
        assertNotNull(next(bank));
    }

    /** The image store the camera and saves write to: a new entry's Uri, whose DATA column answers the album's file. */
    public static class ImageStore extends AppTestSupport.Album {
        /**
         * Every insert returns this one Uri, so whatever the app writes for a new image goes to
         * the stream that setUp registers for it.
         */
        static final Uri ENTRY = Uri.parse("content://media/external/images/media/7");

        @Override public Uri insert(Uri uri, ContentValues values) { return ENTRY; }

        /** Sets up the store; what is written to the new entry goes to a byte buffer. */
        static void setUp() {
            // Registers ImageStore under the media authority, so the app's content-resolver
            // inserts reach the insert override above.
            Robolectric.setupContentProvider(ImageStore.class, "media");
            // The buffer is never read back; it only gives writes to ENTRY somewhere to go.
            shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStream(ENTRY, new ByteArrayOutputStream());
        }
    }

    @Test
    public void cameraPhotoSurvivesRecreationAndIsKeptOnlyOnceCopied() throws Exception {
        AppTestSupport.signIn("13800000002");
        File photo = File.createTempFile("photo", ".png");
        Files.write(photo.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        // The album's path is set to this temp file, so the DATA lookup for the new entry answers
        // with it.
        AppTestSupport.Album.path = photo.getPath();
        ImageStore.setUp();
        // The controller is kept so that the same screen can be recreated while the camera request
        // is pending.
        ActivityController<UpGradeVipBankPayActivity> screen = Robolectric.buildActivity(UpGradeVipBankPayActivity.class).setup();
        screen.get().findViewById(R.id.iv_bank_photo).performClick();
        // Picks the first option in the photo-source dialog; the intent started for a result is
        // kept as the camera request.
        AppTestSupport.dialogShowing(R.id.tv_select1).findViewById(R.id.tv_select1).performClick();
        Intent camera = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        // The result goes to the recreated instance, so the pending camera entry has to survive
        // recreation for the photo to be found.
        UpGradeVipBankPayActivity bank = screen.recreate().get();
        shadowOf(bank).receiveResult(camera, Activity.RESULT_OK, null);
        // submitted before the copy is done: there is no photo yet
        bank.findViewById(R.id.btn_bank_enter).performClick();
        assertEquals(str(R.string.str_up_vip_upload), toast());
        View image = bank.findViewById(R.id.iv_bank_photo);
        // The copy runs in the background; once it is done, the view's tag holds the path of a
        // real file.
        AppTestSupport.await(() -> image.getTag() != null && new File(image.getTag().toString()).isFile());
    }
}
