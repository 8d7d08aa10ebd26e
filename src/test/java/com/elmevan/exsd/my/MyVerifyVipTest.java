package com.elmevan.exsd.my;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elmevan.exsd.AppTestSupport;
import com.elmevan.exsd.R;
import com.elmevan.exsd.common.util.PrefsUtil;
import com.elmevan.exsd.common.util.zxing.QrCodeEncoder;
import com.elmevan.exsd.my.activity.MyRecommendActivity;
import com.elmevan.exsd.my.activity.QrCodeBusinessActivity;
import com.elmevan.exsd.my.activity.QrCodeRecommendActivity;
import com.elmevan.exsd.my.activity.UserAuthActivity;
import com.elmevan.exsd.my.activity.UserAuthStatusActivity;
import com.elmevan.exsd.upgradevip.activity.UpGradeVipActivity;
import com.elmevan.exsd.upgradevip.activity.UpGradeVipBankPayActivity;
import com.elmevan.exsd.upgradevip.activity.UpGradeVipWXPayActivity;
import com.google.gson.JsonObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 6: real-name verification, QR codes, referrals and the VIP upgrade against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MyVerifyVipTest {
    private static final String MEMBER = "13800000002";
    private static final String MERCHANT = "13800000001";
    private final StubServer server = AppTestSupport.server();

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

    private JsonObject user(String phone) {
        return server.store.userByPhone(phone);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast() == null ? null : ShadowToast.getTextOfLatestToast().toString();
    }

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static Class<?> next(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : shadowOf(i).getIntentClass();
    }

    /** Taps the photo slot, chooses the album and answers the pick with a fresh PNG file. */
    private static void pickPhoto(Activity a, int slot, ImageView image) throws Exception {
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

    @Test
    public void realNameVerificationChecksUploadsSubmitsAndShowsStatus() throws Exception {
        Robolectric.setupContentProvider(Picks.class, "my.picks");
        JsonObject member = user(MEMBER);
        member.remove("realNameAudit");
        member.addProperty("realName", "Ann Lee");
        AppTestSupport.signIn(MEMBER);
        UserAuthActivity auth = Robolectric.buildActivity(UserAuthActivity.class).setup().get();
        EditText name = auth.findViewById(R.id.et_real_name);
        AppTestSupport.await(() -> "Ann Lee".equals(name.getText().toString()));
        name.setText("");
        auth.findViewById(R.id.tv_next).performClick();
        assertEquals(str(R.string.str_real_name_is_empty), toast());
        name.setText("Ann Lee");
        auth.findViewById(R.id.tv_next).performClick();
        assertEquals(str(R.string.str_id_card_is_empty), toast());
        ((EditText) auth.findViewById(R.id.et_id_card)).setText("110101199001011234");
        auth.findViewById(R.id.tv_next).performClick();
        assertEquals(str(R.string.str_certificate_front_photo_is_empty), toast());
        pickPhoto(auth, R.id.tv_certificate_front_photo, auth.findViewById(R.id.iv_certificate_front_photo));
        auth.findViewById(R.id.tv_next).performClick();
        assertEquals(str(R.string.str_id_card_photo_is_empty), toast());
        pickPhoto(auth, R.id.tv_id_card_photo, auth.findViewById(R.id.iv_id_card_photo));
        auth.findViewById(R.id.tv_next).performClick();
        AppTestSupport.await(auth::isFinishing);
        assertEquals(UserAuthStatusActivity.class, next(auth));
        assertEquals("4", PrefsUtil.getString(auth, "isRealName"));
        JsonObject audit = member.getAsJsonObject("realNameAudit");
        assertEquals("110101199001011234", audit.get("idCard").getAsString());
        assertTrue(audit.get("frontPic").getAsString().contains("/files/"));
        assertTrue(audit.get("fullPic").getAsString().contains("/files/"));

        UserAuthStatusActivity status = Robolectric.buildActivity(UserAuthStatusActivity.class).setup().get();
        TextView title = status.findViewById(R.id.tv_status);
        AppTestSupport.await(() -> title.getText().length() > 0);
        assertEquals(str(R.string.str_business_reviewing), title.getText().toString());
        assertFalse(status.findViewById(R.id.tv_next).isShown());

        audit.addProperty("status", "0");
        audit.addProperty("opinion", "The photo is blurred");
        UserAuthStatusActivity failed = Robolectric.buildActivity(UserAuthStatusActivity.class).setup().get();
        TextView desc = failed.findViewById(R.id.tv_status_desc);
        AppTestSupport.await(() -> desc.getText().length() > 0);
        assertEquals(str(R.string.str_auth_review_failed), ((TextView) failed.findViewById(R.id.tv_status)).getText().toString());
        assertEquals("The photo is blurred", desc.getText().toString());
        failed.findViewById(R.id.tv_next).performClick();
        assertEquals(UserAuthActivity.class, next(failed));
        member.addProperty("isRealName", "0");
    }

    @Test
    public void inviteQrCodeShowsTheRegisterUrlAndCopiesIt() {
        AppTestSupport.signIn(MEMBER);
        QrCodeRecommendActivity qr = Robolectric.buildActivity(QrCodeRecommendActivity.class).setup().get();
        String url = "http://www.invite-register.example/#/register/M10002";
        assertEquals(url, ((TextView) qr.findViewById(R.id.tv_url)).getText().toString());
        ImageView image = qr.findViewById(R.id.iv_qrcode);
        AppTestSupport.await(() -> image.getDrawable() != null);
        qr.findViewById(R.id.tv_next).performClick();
        ClipboardManager cb = (ClipboardManager) qr.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(url, cb.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void encoderOutputDecodesBackToTheUrl() throws Exception {
        File png = File.createTempFile("qrcode", ".png");
        String url = "http://www.invite-register.example/#/register/M10002";
        assertTrue(QrCodeEncoder.encodeToFile(url, 300, 300, png.getAbsolutePath()));
        BufferedImage img = ImageIO.read(png);
        int[] rgb = img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
        RGBLuminanceSource source = new RGBLuminanceSource(img.getWidth(), img.getHeight(), rgb);
        assertEquals(url, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText());
    }

    @Test
    public void shopPayQrCodeFromShopStatusAndSaved() {
        AppTestSupport.signIn(MERCHANT);
        QrCodeBusinessActivity qr = Robolectric.buildActivity(QrCodeBusinessActivity.class).setup().get();
        ImageView image = qr.findViewById(R.id.iv_qrcode);
        AppTestSupport.await(() -> image.getDrawable() != null);
        qr.findViewById(R.id.tv_next).performClick();
        AppTestSupport.await(() -> str(R.string.str_saved).equals(toast()));
    }

    @Test
    public void referralsListWithReferrerCodeAndNoDataState() {
        AppTestSupport.signIn(MEMBER);
        MyRecommendActivity none = Robolectric.buildActivity(MyRecommendActivity.class).setup().get();
        TextView parent = none.findViewById(R.id.tv_parent_code);
        AppTestSupport.await(() -> parent.getText().length() > 0);
        assertEquals("B10001", parent.getText().toString());
        assertEquals("0", ((TextView) none.findViewById(R.id.tv_childCount)).getText().toString());
        assertTrue(none.findViewById(R.id.fly_status).isShown());
        assertEquals(str(R.string.str_load_no_data), ((TextView) none.findViewById(R.id.tv_load_status)).getText().toString());

        AppTestSupport.signIn(MERCHANT);
        MyRecommendActivity mine = Robolectric.buildActivity(MyRecommendActivity.class).setup().get();
        ListView list = mine.findViewById(R.id.swipe_target);
        AppTestSupport.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertEquals("1", ((TextView) mine.findViewById(R.id.tv_childCount)).getText().toString());
    }

    @Test
    public void vipUpgradeByBankTransferAndWeChatStandIn() throws Exception {
        Robolectric.setupContentProvider(Picks.class, "my.picks");
        JsonObject member = user(MEMBER);
        member.remove("vipAuditStatus");
        AppTestSupport.signIn(MEMBER);
        UpGradeVipActivity vip = Robolectric.buildActivity(UpGradeVipActivity.class).setup().get();
        vip.findViewById(R.id.iv_agree_delegate).performClick();
        assertFalse(vip.findViewById(R.id.lly_bank_pay).isEnabled());
        vip.findViewById(R.id.tv_delegate_tips).performClick();
        vip.findViewById(R.id.lly_weixinpay).performClick();
        assertEquals(UpGradeVipWXPayActivity.class, next(vip));
        UpGradeVipWXPayActivity wx = Robolectric.buildActivity(UpGradeVipWXPayActivity.class).setup().get();
        wx.findViewById(R.id.tv_next).performClick();
        assertTrue(wx.isFinishing());
        assertFalse(member.has("vipAuditStatus"));
        vip.findViewById(R.id.lly_bank_pay).performClick();
        assertEquals(UpGradeVipBankPayActivity.class, next(vip));

        UpGradeVipBankPayActivity bank = Robolectric.buildActivity(UpGradeVipBankPayActivity.class).setup().get();
        assertEquals("M10002", ((TextView) bank.findViewById(R.id.tv_user_code)).getText().toString());
        bank.findViewById(R.id.btn_bank_enter).performClick();
        assertEquals(str(R.string.str_up_vip_upload), toast());
        pickPhoto(bank, R.id.iv_bank_photo, bank.findViewById(R.id.iv_bank_photo));
        bank.findViewById(R.id.btn_bank_enter).performClick();
        AppTestSupport.await(() -> member.has("vipAuditStatus"));
        assertEquals("1", member.get("vipAuditStatus").getAsString());
        assertTrue(member.get("vipConsumptionPath").getAsString().contains("/files/"));
        AppTestSupport.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_msg_confirm).performClick();
        assertNotNull(next(bank));
        member.remove("vipAuditStatus");
    }
}
