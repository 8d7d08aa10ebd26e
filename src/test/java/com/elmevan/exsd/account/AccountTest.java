/*
 * Drives the account screens end to end against the shared StubServer: logging in, registering
 * with a referrer typed in or scanned from a QR code, recovering a password, and the three form
 * validators. Each flow starts a screen with AppTestSupport.start, types into its fields and
 * clicks. It then builds the next screen from the intent the previous one started, reading SMS
 * codes and user records straight from the server's store. Tests that change shared state, such as
 * a password or the server URL, put it back in a finally block.
 */
package com.elmevan.exsd.account;

import static com.elmevan.exsd.AppTestSupport.start;
import static com.elmevan.exsd.AppTestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;

import com.elmevan.exsd.AppTestSupport;
import com.elmevan.exsd.R;
import com.elmevan.exsd.common.activity.MainActivity;
import com.elmevan.exsd.common.scan.ScanActivity;
import com.elmevan.exsd.common.util.Md5Util;
import com.elmevan.exsd.common.util.PrefsUtil;
import com.elmevan.exsd.common.util.UserSession;
import com.elmevan.exsd.my.activity.ForgotPwdActivity;
import com.elmevan.exsd.my.activity.ForgotPwdNextActivity;
import com.elmevan.exsd.my.activity.LoginActivity;
import com.elmevan.exsd.my.activity.RegisterActivity;
import com.elmevan.exsd.my.activity.RegisterTypeActivity;
import com.elmevan.exsd.my.activity.presenter.LoginValidator;
import com.elmevan.exsd.my.activity.presenter.RegisterValidator;
import com.elmevan.exsd.my.activity.presenter.SecurityFormValidator;
import com.elmevan.exsd.my.vo.UserInfoVo;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /** Waits for the next activity the screen starts and returns its intent. */
    private static Intent next(Activity a) {
        // Peeks first so that waiting does not consume the intent, then takes it off the queue.
        AppTestSupport.await(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    private static String smsCode(String phone, String codeType) {
        String[] code = new String[1];
        // The one-element array carries the value out of the lambda. The key joins the phone and
        // the code type with a bar, and the wait lasts until the server has recorded a code.
        AppTestSupport.await(() -> (code[0] = AppTestSupport.server().store.smsCodes.get(phone + "|" + codeType)) != null);
        return code[0];
    }

    private static Intent logIn(String phone, String password) {
        LoginActivity login = start(LoginActivity.class, null);
        type(login, R.id.et_account, phone);
        type(login, R.id.et_password, password);
        login.findViewById(R.id.btn_login).performClick();
        // Returns the intent of the screen that the login opens, after waiting for the HTTP
        // answer.
        return next(login);
    }

    @Test
    public void logInStoresTheSessionAndOpensMain_wrongPasswordStays() {
        LoginActivity login = start(LoginActivity.class, null);
        type(login, R.id.et_account, "13800000001");
        type(login, R.id.et_password, "654000");
        login.findViewById(R.id.btn_login).performClick();
        // The toast shows the server's message for the rejected login, and no screen is started.
        AppTestSupport.await(() -> "wrong phone or password".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(login).getNextStartedActivity());

        assertEquals(MainActivity.class.getName(), logIn("13800000001", "123456").getComponent().getClassName());
        // The session calls in onLoginResult left a valid session, and this seeded user's code and
        // business flag are in prefs.
        assertTrue(UserSession.getInstance().isSessionValid(RuntimeEnvironment.getApplication()));
        assertEquals("B10001", PrefsUtil.getString(RuntimeEnvironment.getApplication(), "userCode"));
        assertTrue(PrefsUtil.getBoolean(RuntimeEnvironment.getApplication(), "isBusinessMode"));
        // the next login screen offers the last phone
        assertEquals("13800000001", ((EditText) start(LoginActivity.class, null).findViewById(R.id.et_account)).getText().toString());
    }

    @Test
    public void registerWithReferrerIdThenLogIn() {
        RegisterTypeActivity typeScreen = start(RegisterTypeActivity.class, null);
        type(typeScreen, R.id.et_id, "10001");
        typeScreen.findViewById(R.id.tv_register).performClick();
        Intent toRegister = next(typeScreen);
        // Typing 10001 looks up the referrer, whose record arrives as the userInfoVo extra with id
        // 1.
        assertEquals(1, ((UserInfoVo) toRegister.getSerializableExtra("userInfoVo")).getId());

        RegisterActivity register = start(RegisterActivity.class, toRegister);
        type(register, R.id.et_account, "13900000011");
        register.findViewById(R.id.tv_code).performClick();
        // Tapping tv_code makes the server record a type-1 code for this phone, which is read back
        // from the store.
        type(register, R.id.et_code, smsCode("13900000011", "1"));
        type(register, R.id.et_password, "abc123");
        // The register button stays disabled until the agreement box is tapped.
        assertFalse(register.findViewById(R.id.btn_register).isEnabled());
        register.findViewById(R.id.iv_agree_delegate).performClick();
        register.findViewById(R.id.btn_register).performClick();
        assertEquals(LoginActivity.class.getName(), next(register).getComponent().getClassName());

        JsonObject user = AppTestSupport.server().store.userByPhone("13900000011");
        // The new user's record on the server links to referrer id 1.
        assertEquals(1, user.get("referrerId").getAsInt());
        assertEquals(MainActivity.class.getName(), logIn("13900000011", "abc123").getComponent().getClassName());
    }

    /** Shows the scanner a preview frame holding the invite code QrCodeRecommendActivity makes for user B10001. */
    private static void scanInvite(ScanActivity scan) throws Exception {
        Camera camera = Camera.open();
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The QR code is a square as tall as the preview, so it fits in the frame's leftmost
        // columns.
        BitMatrix qr = new QRCodeWriter().encode("http://www.invite-register.example/#/register/B10001",
                BarcodeFormat.QR_CODE, size.height, size.height);
        // NV21 preview layout: a luminance plane of width*height bytes followed by half as many
        // chroma bytes; for example, 640x480 gives 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // Every byte starts at 0xff so the background is light.
        Arrays.fill(frame, (byte) 0xff);
        for (int y = 0; y < qr.getHeight(); y++) {
            for (int x = 0; x < qr.getWidth(); x++) {
                // Dark modules become 0 in the luminance plane at row y, column x.
                if (qr.get(x, y)) frame[y * size.width + x] = 0;
            }
        }
        // Hands the frame to the activity as the camera preview callback would.
        scan.onPreviewFrame(frame, camera);
    }

    private static ScanActivity startScanner() {
        // CAMERA is granted before the screen starts so it can open the camera without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        return start(ScanActivity.class, null);
    }

    @Test
    public void scannedInviteCodeOpensRegisterWithTheReferrer() throws Exception {
        ScanActivity scan = startScanner();
        scanInvite(scan);
        Intent toRegister = next(scan);
        assertEquals(RegisterActivity.class.getName(), toRegister.getComponent().getClassName());
        // The user code B10001 in the scanned link resolves to the user with phone 13800000001.
        assertEquals("13800000001", ((UserInfoVo) toRegister.getSerializableExtra("userInfoVo")).getPhone());
    }

    @Test
    public void scanWithoutNetworkOrAnswerOffersTheRescan() throws Exception {
        ScanActivity scan = startScanner();
        ConnectivityManager cm = (ConnectivityManager) scan.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the scan fails before any request, showing the internet-error
        // toast and the rescan dialog.
        shadowOf(cm).setActiveNetworkInfo(null);
        scanInvite(scan);
        assertEquals(AppTestSupport.str(R.string.str_internet_error), AppTestSupport.toast());
        // Confirming the dialog accepts the rescan, so the next frame is read.
        AppTestSupport.dialogShowing(R.id.btn_msg_confirm).findViewById(R.id.btn_msg_confirm).performClick();

        shadowOf(cm).setActiveNetworkInfo(network);
        // With the network back, the server URL now names an address where the stub server does
        // not answer, so the request fails with the server-error toast.
        System.setProperty("exsd.server", "http://127.0.0.1:1");
        try {
            scanInvite(scan);
            AppTestSupport.dialogShowing(R.id.btn_msg_confirm);
        } finally {
            // server() writes the stub's URL back even if a step above throws.
            AppTestSupport.server();
        }
        assertEquals(AppTestSupport.str(R.string.str_server_error), AppTestSupport.toast());
    }

    @Test
    public void forgotPasswordSetsANewOneToLogInWith() throws Exception {
        ForgotPwdActivity forgot = start(ForgotPwdActivity.class, null);
        type(forgot, R.id.et_account, "13800000002");
        forgot.findViewById(R.id.tv_code).performClick();
        // The code comes from the store under type 8 for this phone, the type the forgot-password
        // screen requested.
        type(forgot, R.id.et_code, smsCode("13800000002", "8"));
        forgot.findViewById(R.id.tv_next).performClick();
        Intent toNext = next(forgot);
        assertEquals(ForgotPwdNextActivity.class.getName(), toNext.getComponent().getClassName());

        ForgotPwdNextActivity reset = start(ForgotPwdNextActivity.class, toNext);
        type(reset, R.id.et_new_pwd, "654321");
        type(reset, R.id.et_new_pwd_again, "654321");
        reset.findViewById(R.id.tv_next).performClick();
        // Saving the new password leads back to the login screen, and logging in with it must open
        // the main screen.
        assertEquals(LoginActivity.class.getName(), next(reset).getComponent().getClassName());
        try {
            assertEquals(MainActivity.class.getName(), logIn("13800000002", "654321").getComponent().getClassName());
        } finally {
            // Puts the seeded md5 password back, because the server's store outlives this test and
            // others log in with 123456.
            AppTestSupport.server().store.userByPhone("13800000002").addProperty("password", Md5Util.md5("123456"));
        }
    }

    @Test
    public void validatorsRejectBadInput() {
        Activity a = start(LoginActivity.class, null);
        // Columns: validator, phone, password, third value (code or repeated password), expected
        // string resource name; reset rows ignore the phone.
        String[][] cases = {
                {"login", "", "123456", null, "str_mobile_is_empty"},
                {"login", "12345", "123456", null, "str_mobile_format_error"},
                {"login", "13800000001", "", null, "str_password_is_empty"},
                {"register", "13800000001", "12345", "123456", "str_password_format_error"},
                {"register", "13800000001", "123456", "12345", "str_code_format_error"},
                {"reset", null, "123456", "123457", "str_new_pwd_again_is_error"},
                {"reset", null, "12345", "12345", "str_new_pwd_format_error"},
        };
        for (String[] c : cases) {
            boolean ok;
            if ("login".equals(c[0])) {
                ok = new LoginValidator(a).validateLogin(c[1], c[2]);
            } else if ("register".equals(c[0])) {
                ok = new RegisterValidator(a).validatePasswordAndCode(c[1], c[2], c[3]);
            } else {
                ok = new SecurityFormValidator(a).validateNewPassword(c[2], c[3]);
            }
            assertFalse(c[4], ok);
            // Resolves the resource name to its id so the expected toast text comes from the app's
            // own strings.
            int res = a.getResources().getIdentifier(c[4], "string", a.getPackageName());
            assertEquals(a.getString(res), ShadowToast.getTextOfLatestToast());
        }
        // A valid phone and code pass, showing that the rejections above come from the inputs.
        assertTrue(new SecurityFormValidator(a).validateMobileAndCode("13800000001", "123456"));
    }
}
