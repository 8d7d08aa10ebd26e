/*
 * Covers real-name verification, the invite and shop QR codes, and the referral list under
 * Robolectric against StubServer. Users are saved and restored around each test through MyTesting,
 * because the tests edit user JSON and the server adds audit data. Verification is driven step by
 * step through its field checks, and the server's audit object is then changed to show each status
 * screen. QR tests check the shown drawable, the clipboard, a ZXing round trip of the encoder
 * output, and saving with and without a loaded image.
 */
package com.elmevan.exsd.my;

import android.content.ClipboardManager;
import android.content.Context;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elmevan.exsd.AppTestSupport;
import com.elmevan.exsd.R;
import com.elmevan.exsd.common.util.PrefsUtil;
import com.elmevan.exsd.common.util.zxing.QrCodeEncoder;
import com.elmevan.exsd.home.activity.HomeActivity;
import com.elmevan.exsd.my.activity.MyRecommendActivity;
import com.elmevan.exsd.my.activity.QrCodeBusinessActivity;
import com.elmevan.exsd.my.activity.QrCodeRecommendActivity;
import com.elmevan.exsd.my.activity.UserAuthActivity;
import com.elmevan.exsd.my.activity.UserAuthStatusActivity;
import com.google.gson.JsonObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import stubs.server.StubServer;

import static com.elmevan.exsd.AppTestSupport.next;
import static com.elmevan.exsd.AppTestSupport.pickPhoto;
import static com.elmevan.exsd.AppTestSupport.str;
import static com.elmevan.exsd.AppTestSupport.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 6: real-name verification, QR codes and referrals against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MyVerifyTest {
    private static final String MEMBER = "13800000002";
    private static final String MERCHANT = "13800000001";
    private final StubServer server = AppTestSupport.server();

    @Before
    public void saveUsers() {
        MyTesting.saveUsers(server);
    }

    @After
    public void restoreUsers() {
        MyTesting.restoreUsers(server);
    }

    private JsonObject user(String phone) {
        return server.store.userByPhone(phone);
    }

    @Test
    public void realNameVerificationChecksUploadsSubmitsAndShowsStatus() throws Exception {
        JsonObject member = user(MEMBER);
        // Removing any earlier audit makes the submission start from scratch, and realName is set
        // so the form can be seen prefilled from the server.
        member.remove("realNameAudit");
        member.addProperty("realName", "Ann Lee");
        AppTestSupport.signIn(MEMBER);
        UserAuthActivity auth = Robolectric.buildActivity(UserAuthActivity.class).setup().get();
        EditText name = auth.findViewById(R.id.et_real_name);
        AppTestSupport.await(() -> "Ann Lee".equals(name.getText().toString()));
        // Each tap on next stops at the first missing item, in this order: name, ID card, front
        // photo, ID-card photo. Each missing item shows its own toast.
        name.setText("");
        auth.findViewById(R.id.tv_next).performClick();
        assertEquals(str(R.string.str_real_name_is_empty), toast());
        name.setText("Ann Lee");
        auth.findViewById(R.id.tv_next).performClick();
        assertEquals(str(R.string.str_id_card_is_empty), toast());
        ((EditText) auth.findViewById(R.id.et_id_card)).setText("110101199001011234");
        auth.findViewById(R.id.tv_next).performClick();
        assertEquals(str(R.string.str_certificate_front_photo_is_empty), toast());
        // pickPhoto acts out choosing an image for the given button and target ImageView.
        pickPhoto(auth, R.id.tv_certificate_front_photo, auth.findViewById(R.id.iv_certificate_front_photo));
        auth.findViewById(R.id.tv_next).performClick();
        assertEquals(str(R.string.str_id_card_photo_is_empty), toast());
        pickPhoto(auth, R.id.tv_id_card_photo, auth.findViewById(R.id.iv_id_card_photo));
        auth.findViewById(R.id.tv_next).performClick();
        AppTestSupport.await(auth::isFinishing);
        assertEquals(UserAuthStatusActivity.class, next(auth));
        // The value "4" marks the submission as under review.
        assertEquals("4", PrefsUtil.getString(auth, "isRealName"));
        // Home's reload of the user's data keeps it under review
        PrefsUtil.putString(auth, "isRealName", "");
        Robolectric.buildActivity(HomeActivity.class).setup();
        AppTestSupport.await(() -> "4".equals(PrefsUtil.getString(auth, "isRealName")));
        // The server keeps the submission on the member's JSON, with both photos uploaded under a
        // /files/ path.
        JsonObject audit = member.getAsJsonObject("realNameAudit");
        assertEquals("110101199001011234", audit.get("idCard").getAsString());
        assertTrue(audit.get("frontPic").getAsString().contains("/files/"));
        assertTrue(audit.get("fullPic").getAsString().contains("/files/"));

        UserAuthStatusActivity status = Robolectric.buildActivity(UserAuthStatusActivity.class).setup().get();
        TextView title = status.findViewById(R.id.tv_status);
        AppTestSupport.await(() -> title.getText().length() > 0);
        assertEquals(str(R.string.str_business_reviewing), title.getText().toString());
        // While the review is pending, the next button is hidden, so no new submission is offered.
        assertFalse(status.findViewById(R.id.tv_next).isShown());

        // Setting status "0" with an opinion marks the review as failed, and a new status activity
        // reads this state from the server.
        audit.addProperty("status", "0");
        audit.addProperty("opinion", "The photo is blurred");
        UserAuthStatusActivity failed = Robolectric.buildActivity(UserAuthStatusActivity.class).setup().get();
        TextView desc = failed.findViewById(R.id.tv_status_desc);
        AppTestSupport.await(() -> desc.getText().length() > 0);
        assertEquals(str(R.string.str_auth_review_failed), ((TextView) failed.findViewById(R.id.tv_status)).getText().toString());
        assertEquals("The photo is blurred", desc.getText().toString());
        // After a failed review, the next button leads back to the verification form.
        failed.findViewById(R.id.tv_next).performClick();
        assertEquals(UserAuthActivity.class, next(failed));
    }

    @Test
    public void inviteQrCodeShowsTheRegisterUrlAndCopiesIt() {
        AppTestSupport.signIn(MEMBER);
        QrCodeRecommendActivity qr = Robolectric.buildActivity(QrCodeRecommendActivity.class).setup().get();
        // The invite address ends with the member's userCode.
        String url = "http://www.invite-register.example/#/register/M10002";
        assertEquals(url, ((TextView) qr.findViewById(R.id.tv_url)).getText().toString());
        ImageView image = qr.findViewById(R.id.iv_qrcode);
        AppTestSupport.await(() -> image.getDrawable() != null);
        qr.findViewById(R.id.tv_next).performClick();
        ClipboardManager cb = (ClipboardManager) qr.getSystemService(Context.CLIPBOARD_SERVICE);
        // Tapping next copies the shown address as the first item of the primary clip.
        assertEquals(url, cb.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void encoderOutputDecodesBackToTheUrl() throws Exception {
        File png = File.createTempFile("qrcode", ".png");
        String url = "http://www.invite-register.example/#/register/M10002";
        assertTrue(QrCodeEncoder.encodeToFile(url, 300, 300, png.getAbsolutePath()));
        BufferedImage img = ImageIO.read(png);
        // Pixels are read as packed ARGB rows for RGBLuminanceSource, which turns them into
        // luminance for QRCodeReader.
        int[] rgb = img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
        RGBLuminanceSource source = new RGBLuminanceSource(img.getWidth(), img.getHeight(), rgb);
        assertEquals(url, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText());
    }

    @Test
    public void shopPayQrCodeFromShopStatusAndSaved() {
        AppTestSupport.signIn(MERCHANT);
        MyVipTest.ImageStore.setUp();
        QrCodeBusinessActivity qr = Robolectric.buildActivity(QrCodeBusinessActivity.class).setup().get();
        ImageView image = qr.findViewById(R.id.iv_qrcode);
        AppTestSupport.await(() -> image.getDrawable() != null);
        qr.findViewById(R.id.tv_next).performClick();
        AppTestSupport.await(() -> str(R.string.str_saved).equals(toast()));
    }

    @Test
    public void shopPayQrCodeSavedBeforeItExistsFails() {
        AppTestSupport.signIn(MERCHANT);
        MyVipTest.ImageStore.setUp();
        // Turning off invalid image data makes bitmap decoding fail on bytes that aren't an image,
        // so no QR image can come from them.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        System.setProperty("exsd.server", "http://127.0.0.1:1");
        try {
            QrCodeBusinessActivity qr = Robolectric.buildActivity(QrCodeBusinessActivity.class).setup().get();
            // Waiting until no request is running means the failed image load has finished before
            // save is tapped.
            AppTestSupport.await(AppTestSupport::httpIdle);
            qr.findViewById(R.id.tv_next).performClick();
            AppTestSupport.await(() -> str(R.string.str_save_failure).equals(toast()));
        } finally {
            AppTestSupport.server();
        }
    }

    @Test
    public void referralsListWithReferrerCodeAndNoDataState() {
        AppTestSupport.signIn(MEMBER);
        MyRecommendActivity none = Robolectric.buildActivity(MyRecommendActivity.class).setup().get();
        TextView parent = none.findViewById(R.id.tv_parent_code);
        AppTestSupport.await(() -> parent.getText().length() > 0);
        // The member has a referrer code but no referrals, so the count is 0 and the no-data
        // status is shown.
        assertEquals("B10001", parent.getText().toString());
        assertEquals("0", ((TextView) none.findViewById(R.id.tv_childCount)).getText().toString());
        assertTrue(none.findViewById(R.id.fly_status).isShown());
        assertEquals(str(R.string.str_load_no_data), ((TextView) none.findViewById(R.id.tv_load_status)).getText().toString());

        // Signing in again as the merchant, in the same test, shows a list with one referral.
        AppTestSupport.signIn(MERCHANT);
        MyRecommendActivity mine = Robolectric.buildActivity(MyRecommendActivity.class).setup().get();
        ListView list = mine.findViewById(R.id.swipe_target);
        AppTestSupport.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertEquals("1", ((TextView) mine.findViewById(R.id.tv_childCount)).getText().toString());
    }
}
