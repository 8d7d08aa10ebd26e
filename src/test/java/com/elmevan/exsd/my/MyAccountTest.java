/*
 * Runs the My tab and its profile, settings and security screens under Robolectric against
 * StubServer. Before each test the users are saved, and after it they are restored through
 * MyTesting, so edits made to server.store users do not leak into other tests. Tests drive the UI
 * by clicking views and typing text. They then check three things: toasts, the next started
 * activity, PrefsUtil values and the user JSON the server holds. The wheels, root and buttons
 * helpers walk a picker dialog by child position, so they depend on its view layout: row 1 holds
 * the NumberPickers and row 2 holds two buttons, with confirm second.
 */
package com.elmevan.exsd.my;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.elmevan.exsd.AppTestSupport;
import com.elmevan.exsd.R;
import com.elmevan.exsd.common.util.PrefsUtil;
import com.elmevan.exsd.common.util.StateNotifier;
import com.elmevan.exsd.message.activity.MessageActivity;
import com.elmevan.exsd.my.activity.FeedbackActivity;
import com.elmevan.exsd.my.activity.InstructionActivity;
import com.elmevan.exsd.my.activity.LoginActivity;
import com.elmevan.exsd.my.activity.ModifyMobileActivity;
import com.elmevan.exsd.my.activity.ModifyMobileNextActivity;
import com.elmevan.exsd.my.activity.ModifyPwdActivity;
import com.elmevan.exsd.my.activity.MyActivity;
import com.elmevan.exsd.my.activity.QrCodeRecommendActivity;
import com.elmevan.exsd.my.activity.SecondaryPwdActivity;
import com.elmevan.exsd.my.activity.SettingActivity;
import com.elmevan.exsd.my.activity.UpdateUserHeaderActivity;
import com.elmevan.exsd.my.activity.UpdateUserInfoActivity;
import com.elmevan.exsd.my.activity.UserAuthActivity;
import com.elmevan.exsd.my.activity.UserInfoActivity;
import com.elmevan.exsd.my.activity.VersionInfoActivity;
import com.elmevan.exsd.my.activity.presenter.SecurityFormValidator;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Calendar;

import stubs.server.StubServer;

import static com.elmevan.exsd.AppTestSupport.next;
import static com.elmevan.exsd.AppTestSupport.str;
import static com.elmevan.exsd.AppTestSupport.toast;
import static com.elmevan.exsd.AppTestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 5: the My tab, profile, settings and security jobs against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MyAccountTest {
    private static final String MEMBER = "13800000002";
    /**
     * JUnit builds a new instance for each test, so this field is filled anew for every test
     * method.
     */
    private final StubServer server = AppTestSupport.server();

    @Before
    public void saveUsers() {
        MyTesting.saveUsers(server);
    }

    @After
    public void restoreUsers() {
        MyTesting.restoreUsers(server);
    }

    /**
     * Returns the live JsonObject in the store, so adding a property to it changes what the server
     * serves next.
     */
    private JsonObject user(String phone) {
        return server.store.userByPhone(phone);
    }

    /** Waits for the confirm dialog (a loading dialog may still be the latest) and taps its confirm button. */
    static void confirmDialog() {
        // dialogShowing waits for a dialog holding the confirm button, because a loading dialog
        // may be the newest one.
        AppTestSupport.dialogShowing(R.id.btn_msg_confirm).findViewById(R.id.btn_msg_confirm).performClick();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /**
     * Codes are keyed as phone + "|" + codeType; the await covers the delay before the request
     * reaches the server.
     */
    private String sms(String phone, String codeType) {
        AppTestSupport.await(() -> server.store.smsCodes.containsKey(phone + "|" + codeType));
        return server.store.smsCodes.get(phone + "|" + codeType);
    }

    @Test
    public void myTabShowsStoredUserRefreshesAndOpensItsRows() {
        // The flag is set before sign-in so that the user data stored at sign-in shows the
        // unverified status.
        user(MEMBER).addProperty("isRealName", "0");
        AppTestSupport.signIn(MEMBER);
        MyActivity my = Robolectric.buildActivity(MyActivity.class).setup().get();
        assertEquals(str(R.string.str_id, "M10002"), ((TextView) my.findViewById(R.id.tv_id)).getText().toString());
        assertEquals(str(R.string.str_member), ((TextView) my.findViewById(R.id.tv_level)).getText().toString());
        assertEquals(str(R.string.str_unverified), ((TextView) my.findViewById(R.id.tv_real_name_auth_status)).getText().toString());
        PrefsUtil.putString(my, "userName", "Renamed");
        // The "updateUserData" notification makes the screen reread the name from prefs at once,
        // which the next line relies on with no await.
        StateNotifier.getInstance().notifyListeners(this, "updateUserData");
        assertEquals("Renamed", ((TextView) my.findViewById(R.id.tv_name)).getText().toString());
        // The rows and expected activities are paired by index, and each click must start exactly
        // that activity.
        int[] rows = {R.id.rly_user_info, R.id.rly_my_message, R.id.rly_real_name_auth, R.id.rly_my_qrcode, R.id.rly_setting};
        Class<?>[] opened = {UserInfoActivity.class, MessageActivity.class, UserAuthActivity.class,
                QrCodeRecommendActivity.class, SettingActivity.class};
        for (int i = 0; i < rows.length; i++) {
            click(my, rows[i]);
            assertEquals(opened[i], next(my));
        }
    }

    @Test
    public void profileEditsGoToTheServerAndTheirChecksShowMessages() {
        AppTestSupport.signIn(MEMBER);
        Intent name = new Intent(RuntimeEnvironment.getApplication(), UpdateUserInfoActivity.class).putExtra("type", 0);
        UpdateUserInfoActivity edit = Robolectric.buildActivity(UpdateUserInfoActivity.class, name).setup().get();
        // A name of only spaces counts as empty.
        type(edit, R.id.et_value, "  ");
        click(edit, R.id.tv_save);
        assertEquals(str(R.string.str_x_is_empty, str(R.string.str_user_name)), toast());
        // Saving the name already stored gives the same-value message, without a request.
        type(edit, R.id.et_value, PrefsUtil.getString(edit, "userName"));
        click(edit, R.id.tv_save);
        assertEquals(str(R.string.str_x_is_same, str(R.string.str_user_name)), toast());
        type(edit, R.id.et_value, "New Name");
        click(edit, R.id.tv_save);
        // The screen finishes only after the server accepts the edit, so both the store and prefs
        // hold the new name after this.
        AppTestSupport.await(edit::isFinishing);
        assertEquals("New Name", user(MEMBER).get("userName").getAsString());
        assertEquals("New Name", PrefsUtil.getString(edit, "userName"));

        UpdateUserHeaderActivity header = Robolectric.buildActivity(UpdateUserHeaderActivity.class).setup().get();
        ListView avatars = header.findViewById(R.id.listView);
        // List position 7 is expected to pick the avatar key boy01; the view passed may be null
        // because only the position is used.
        avatars.performItemClick(null, 7, 0);
        AppTestSupport.await(() -> "boy01".equals(PrefsUtil.getString(header, "logoImg")));
        assertEquals("boy01", user(MEMBER).get("logoImg").getAsString());

        UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        click(info, R.id.rly_birthday);
        Calendar now = Calendar.getInstance();
        // December 31 of the current year is in the future on every day but the last of the year.
        // So the error toast is checked only when today is not that day; 365 and 366 are both
        // handled by getActualMaximum.
        pickDate(now.get(Calendar.YEAR), 12, 31);
        if (now.get(Calendar.DAY_OF_YEAR) != now.getActualMaximum(Calendar.DAY_OF_YEAR)) {
            assertEquals(str(R.string.str_birthday_error), toast());
        }
        // Months on the wheel count from 1, so 5 shows as 05 in the birthday text.
        pickDate(1990, 5, 20);
        AppTestSupport.await(() -> "1990-05-20".equals(((TextView) info.findViewById(R.id.tv_birthday)).getText().toString()));
        // The server's "brithday" field (spelled as stored) holds the date without dashes, unlike
        // the text shown.
        assertFalse(user(MEMBER).get("brithday").getAsString().contains("-"));
        click(info, R.id.rly_sex);
        Dialog sex = ShadowDialog.getLatestDialog();
        // Wheel value 0 is sex "0", which the screen shows as the str_nv text.
        wheels(sex)[0].setValue(0);
        // Button 1 is the confirm button; button 0 is the other of the two.
        buttons(sex)[1].performClick();
        AppTestSupport.await(() -> "0".equals(user(MEMBER).get("sex").getAsString()));
        assertEquals(str(R.string.str_nv), ((TextView) info.findViewById(R.id.tv_sex)).getText().toString());
    }

    private static void pickDate(int year, int month, int day) {
        Dialog d = ShadowDialog.getLatestDialog();
        NumberPicker[] w = wheels(d);
        w[0].setValue(year);
        w[1].setValue(month);
        w[2].setValue(day);
        buttons(d)[1].performClick();
    }

    private static NumberPicker[] wheels(Dialog d) {
        // Child 1 of the dialog's root is the row of wheels; its size gives the number of pickers,
        // three for a date.
        LinearLayout row = (LinearLayout) root(d).getChildAt(1);
        NumberPicker[] w = new NumberPicker[row.getChildCount()];
        for (int i = 0; i < w.length; i++) w[i] = (NumberPicker) row.getChildAt(i);
        return w;
    }

    private static LinearLayout root(Dialog d) {
        // The dialog's content view has the layout root as its first child.
        return (LinearLayout) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static Button[] buttons(Dialog d) {
        LinearLayout row = (LinearLayout) root(d).getChildAt(2);
        return new Button[]{(Button) row.getChildAt(0), (Button) row.getChildAt(1)};
    }

    @Test
    public void settingsFeedbackInstructionsAboutCacheAndLogout() {
        AppTestSupport.signIn(MEMBER);
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        type(feedback, R.id.tv_feed_back_content, "Works well");
        click(feedback, R.id.feed_back_commit);
        // The content field is cleared only after a successful submit, so an empty field means the
        // server took the feedback.
        AppTestSupport.await(() -> ((TextView) feedback.findViewById(R.id.tv_feed_back_content)).length() == 0);
        // toString() is used so the check works whatever JSON shape the feedback field has.
        assertTrue(user(MEMBER).get("feedback").toString().contains("Works well"));

        InstructionActivity help = Robolectric.buildActivity(InstructionActivity.class).setup().get();
        ListView list = help.findViewById(R.id.lv_instruction);
        AppTestSupport.await(() -> list.getAdapter().getCount() == 2);
        // Position 1 is the second article; the title is loaded from the server, hence the await.
        list.performItemClick(null, 1, 1);
        TextView title = help.findViewById(R.id.tv_article_title);
        AppTestSupport.await(() -> title.getText().length() > 0);
        assertEquals("How to invite a friend", title.getText().toString());
        assertTrue(((TextView) help.findViewById(R.id.tv_article_content)).getText().toString().startsWith("Open My"));

        VersionInfoActivity about = Robolectric.buildActivity(VersionInfoActivity.class).setup().get();
        assertTrue(((TextView) about.findViewById(R.id.tv_version_name)).getText().toString().startsWith("Version "));

        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        click(settings, R.id.rly_clear_cache);
        confirmDialog();
        // Each poll advances the main looper by 100 ms, so a delayed success toast after clearing
        // the cache can appear.
        AppTestSupport.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return str(R.string.str_clear_cache_success).equals(toast());
        });
        click(settings, R.id.rly_exit_login);
        confirmDialog();
        assertEquals(LoginActivity.class, next(settings));
        // Logging out leaves userCode as an empty string in prefs.
        assertEquals("", PrefsUtil.getString(settings, "userCode"));
    }

    @Test
    public void securityValidatorRules() {
        SecurityFormValidator v = new SecurityFormValidator(RuntimeEnvironment.getApplication());
        // Each row is old password, new password, new password again, and the expected message.
        // Every row fails on its own rule: an empty old password, 5 digits where 6 are needed, new
        // equal to old, an empty repeat, or a mismatch.
        Object[][] cases = {
                {"", "654321", "654321", R.string.str_old_pwd_is_empty},
                {"12345", "654321", "654321", R.string.str_old_pwd_format_error},
                {"123456", "65432", "65432", R.string.str_new_pwd_format_error},
                {"123456", "123456", "123456", R.string.str_old_new_pwd_is_same},
                {"123456", "654321", "", R.string.str_new_pwd_again_is_empty},
                {"123456", "654321", "654322", R.string.str_new_pwd_again_is_error}};
        for (Object[] c : cases) {
            assertFalse(v.validateChangePassword((String) c[0], (String) c[1], (String) c[2]));
            assertEquals(str((Integer) c[3]), toast());
        }
        assertTrue(v.validateChangePassword("123456", "654321", "654321"));
        assertFalse(v.validateSecondaryPassword("12345", "12345", "123456"));
        assertEquals(str(R.string.str_secondary_pwd_format_is_error), toast());
        // A 21-character secondary password fails the format check, as a 5-character one does.
        assertFalse(v.validateSecondaryPassword("123456789012345678901", "123456789012345678901", "123456"));
        assertEquals(str(R.string.str_secondary_pwd_format_is_error), toast());
        // The 5-digit code fails, while both passwords are valid.
        assertFalse(v.validateSecondaryPassword("123456", "123456", "12345"));
        assertEquals(str(R.string.str_code_format_error), toast());
        // Seven digits fail the mobile format check.
        assertFalse(v.validateMobileAndCode("1380000", "123456"));
        assertEquals(str(R.string.str_mobile_format_error), toast());
    }

    @Test
    public void changeLoginPasswordThenLogout() throws Exception {
        String merchant = "13800000001";
        // The stored value before the change lets the await below notice when the server writes
        // the new one.
        String old = user(merchant).get("password").getAsString();
        AppTestSupport.signIn(merchant);
        ModifyPwdActivity pwd = Robolectric.buildActivity(ModifyPwdActivity.class).setup().get();
        // A wrong old password passes the local checks but gets the server's error toast.
        type(pwd, R.id.et_old_pwd, "000000");
        type(pwd, R.id.et_new_pwd, "654321");
        type(pwd, R.id.et_new_pwd_again, "654321");
        click(pwd, R.id.tv_submit);
        AppTestSupport.await(() -> "The old password is wrong".equals(toast()));
        type(pwd, R.id.et_old_pwd, "123456");
        click(pwd, R.id.tv_submit);
        AppTestSupport.await(() -> !old.equals(user(merchant).get("password").getAsString()));
        // The server keeps the Md5Util.md5 hash of the new password, not the plain text.
        assertEquals(com.elmevan.exsd.common.util.Md5Util.md5("654321"), user(merchant).get("password").getAsString());
        // After the change a confirm dialog leads to logout, which opens LoginActivity and clears
        // userCode.
        confirmDialog();
        assertEquals(LoginActivity.class, next(pwd));
        assertEquals("", PrefsUtil.getString(pwd, "userCode"));
    }

    @Test
    public void secondaryPasswordWithSmsCode() throws Exception {
        AppTestSupport.signIn(MEMBER);
        SecondaryPwdActivity sec = Robolectric.buildActivity(SecondaryPwdActivity.class).setup().get();
        // Tapping tv_code requests an SMS code, recorded under type "5" for the secondary
        // password.
        click(sec, R.id.tv_code);
        String code = sms(MEMBER, "5");
        type(sec, R.id.et_secondary_password, "888888");
        type(sec, R.id.et_secondary_password_again, "888888");
        type(sec, R.id.et_code, code);
        click(sec, R.id.tv_next);
        AppTestSupport.await(sec::isFinishing);
        // The secondary password is stored as its MD5 hash in twoPassword.
        assertEquals(com.elmevan.exsd.common.util.Md5Util.md5("888888"), user(MEMBER).get("twoPassword").getAsString());
    }

    @Test
    public void changePhoneInTwoSteps() {
        AppTestSupport.signIn(MEMBER);
        ModifyMobileActivity step1 = Robolectric.buildActivity(ModifyMobileActivity.class).setup().get();
        click(step1, R.id.tv_code);
        // Step one confirms the current phone with a type "3" code.
        type(step1, R.id.et_code, sms(MEMBER, "3"));
        click(step1, R.id.tv_next);
        AppTestSupport.await(step1::isFinishing);
        assertEquals(ModifyMobileNextActivity.class, next(step1));
        // Step two is built directly, because Robolectric does not launch the started activity
        // itself.
        ModifyMobileNextActivity step2 = Robolectric.buildActivity(ModifyMobileNextActivity.class).setup().get();
        String phone = "13900000009";
        type(step2, R.id.et_mobile, phone);
        click(step2, R.id.tv_code);
        // The new number gets its own type "4" code.
        type(step2, R.id.et_code, sms(phone, "4"));
        click(step2, R.id.tv_next);
        AppTestSupport.await(step2::isFinishing);
        assertNotNull(server.store.userByPhone(phone));
        // The same account (userCode M10002) is now found under the new phone.
        assertEquals("M10002", server.store.userByPhone(phone).get("userCode").getAsString());
    }
}
