/*
 * Checks the app shell: where the welcome screen sends the user, the guide pager, the main tab
 * host, the home dashboard, and the web-page tab. Screens are started through
 * AppTestSupport.start, and a navigation is read as the next started activity once the wait sees
 * one. Dialog content is read from the latest shown dialog. Tests that change the server store's
 * user record, or other state the server keeps, restore it in finally so that later tests see the
 * seeded values.
 */
package com.elmevan.exsd.main;

import static com.elmevan.exsd.AppTestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TabHost;
import android.widget.TextView;

import com.elmevan.exsd.AppTestSupport;
import com.elmevan.exsd.R;
import com.elmevan.exsd.business.activity.BusinessActivity;
import com.elmevan.exsd.common.activity.GuideActivity;
import com.elmevan.exsd.common.activity.MainActivity;
import com.elmevan.exsd.common.activity.WelcomeActivity;
import com.elmevan.exsd.common.util.DeviceUtil;
import com.elmevan.exsd.common.util.PrefsUtil;
import com.elmevan.exsd.common.util.StringUtil;
import com.elmevan.exsd.common.util.UserSession;
import com.elmevan.exsd.common.vo.BaseVo;
import com.elmevan.exsd.common.webview.activity.MyWebViewActivity;
import com.elmevan.exsd.home.activity.HomeActivity;
import com.elmevan.exsd.my.activity.LoginActivity;
import com.elmevan.exsd.my.activity.MyActivity;
import com.elmevan.exsd.upgradevip.activity.UpGradeVipActivity;
import com.elmevan.exsd.upgradevip.vo.UpGradeVipVo;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainShellTest {

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static String nextOf(Activity a) {
        // The peek leaves the intent queued until one exists, and the get then takes it off, so
        // the next call sees the following start.
        AppTestSupport.await(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    private static String welcomeGoesTo() {
        WelcomeActivity welcome = start(WelcomeActivity.class, null);
        // Runs up to 1.5 s of delayed main-looper work, so that the welcome screen's navigation
        // has been posted before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        return nextOf(welcome);
    }

    /** The text of a view of the latest shown dialog, "" while there is none. */
    private static String dialogText(int id) {
        Dialog d = ShadowDialog.getLatestDialog();
        View v = d == null || !d.isShowing() ? null : d.findViewById(id);
        return v instanceof TextView ? ((TextView) v).getText().toString() : "";
    }

    @Test
    public void startRoutesToGuideLoginOrMain() {
        // The three routes build on one another: with no stored version the user goes to the
        // guide, once the current version is stored the user goes to login, and once a session
        // expires a minute from now the user goes to the main screen.
        assertEquals(GuideActivity.class.getName(), welcomeGoesTo());
        PrefsUtil.putInt(app(), "version", DeviceUtil.getVersionCode());
        assertEquals(LoginActivity.class.getName(), welcomeGoesTo());
        UserSession.getInstance().setExpiry(app(), System.currentTimeMillis() + 60000);
        assertEquals(MainActivity.class.getName(), welcomeGoesTo());
    }

    @Test
    public void guideDotsFollowThePagesAndEnterStoresTheVersion() {
        GuideActivity guide = start(GuideActivity.class, null);
        ViewGroup dots = (ViewGroup) guide.findViewById(R.id.dot_lly);
        // There is one dot for each of the four guide pages.
        assertEquals(4, dots.getChildCount());
        ((ViewPager) guide.findViewById(R.id.viewPager)).setCurrentItem(3);
        // Moving the pager to the last page selects only that page's dot.
        assertTrue(dots.getChildAt(3).isSelected());
        assertFalse(dots.getChildAt(0).isSelected());
        guide.findViewById(R.id.tv_right).performClick();
        assertEquals(LoginActivity.class.getName(), nextOf(guide));
        // Entering stores the current version code, which is what makes the welcome screen skip
        // the guide afterwards.
        assertEquals(DeviceUtil.getVersionCode(), PrefsUtil.getInt(app(), "version"));
    }

    @Test
    public void mainTabsHostTheScreensAndMerchantsStaysDisabled() {
        AppTestSupport.signIn("13800000002");
        MainActivity main = start(MainActivity.class, null);
        TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
        int[] titles = {R.string.main_tab_home, R.string.main_tab_lmsj, R.string.main_tab_sxy, R.string.main_tab_wd};
        Class<?>[] hosted = {HomeActivity.class, BusinessActivity.class, MyWebViewActivity.class, MyActivity.class};
        for (int i = 0; i < titles.length; i++) {
            // Tab specs are looked up by tag, and each tag equals its title string, so every title
            // has to map to its hosted screen.
            TabHost.TabSpec spec = shadowOf(tabs).getSpecByTag(app().getString(titles[i]));
            assertEquals(hosted[i].getName(), shadowOf(spec).getContentAsIntent().getComponent().getClassName());
        }
        assertEquals(0, tabs.getCurrentTab());
        // The merchants tab is disabled, so it cannot be selected.
        assertFalse(main.findViewById(R.id.lly_business).isEnabled());
        main.findViewById(R.id.lly_college).performClick();
        // Clicking the college entry switches to tab index 2 and moves the selected state from
        // home to college.
        assertEquals(2, tabs.getCurrentTab());
        assertTrue(main.findViewById(R.id.lly_college).isSelected());
        assertFalse(main.findViewById(R.id.lly_home).isSelected());
    }

    @Test
    public void newerVersionOpensTheUpdateDialog() {
        AppTestSupport.signIn("13800000002");
        start(MainActivity.class, null);
        // The server offers version 1.1, so the title is the new-version text followed by that
        // version label.
        String title = app().getString(R.string.str_find_new_version) + " V1.1";
        AppTestSupport.await(() -> title.equals(dialogText(R.id.tv_msg_title)));
        // The update notes arrive as lines joined by a newline character.
        assertEquals("Faster start\nNew home page", dialogText(R.id.tv_msg_content));
        assertEquals(app().getString(R.string.str_update_apk), dialogText(R.id.btn_msg_confirm));
    }

    @Test
    public void dashboardShowsTheServersFigures() {
        AppTestSupport.signIn("13800000001");
        HomeActivity home = start(HomeActivity.class, null);
        TextView volume = (TextView) home.findViewById(R.id.tv_business_volume);
        String expected = String.format(app().getString(R.string.str_x_yuan), StringUtil.formatAmount("1250.50"));
        // The test also waits for no request in flight, so the dashboard's first answers have all
        // landed before the rate line is tested.
        AppTestSupport.await(() -> expected.equals(volume.getText().toString()) && AppTestSupport.httpIdle());
        // the business data answering after the user's data still fills the rate line
        shadowOf(Looper.getMainLooper()).idle();
        // Removing the stored proportion and redrawing the user views leaves the rate line without
        // a value, so only the business answer loaded next can fill it.
        PrefsUtil.remove(app(), "jeProportion");
        home.updateUserInfoViews();
        // loadBusinessData is called by reflection so that its answer arrives after the user data
        // has already been shown.
        ReflectionHelpers.callInstanceMethod(home, "loadBusinessData");
        TextView rate = (TextView) home.findViewById(R.id.tv_b_eb_rate);
        AppTestSupport.await(() -> (app().getString(R.string.str_eb_rate_t) + "0.12").equals(rate.getText().toString()));
        assertEquals(StringUtil.formatAmount("8800.00"), ((TextView) home.findViewById(R.id.tv_share_volume)).getText().toString());
        assertEquals("ID: B10001", ((TextView) home.findViewById(R.id.tv_id)).getText().toString());
        assertEquals(View.VISIBLE, home.findViewById(R.id.lly_business_info).getVisibility());
        home.findViewById(R.id.iv_contact).performClick();
        // The contact icon opens a dialog whose content includes the contact number.
        assertTrue(dialogText(R.id.tv_msg_content).contains("4000000000"));
        home.findViewById(R.id.iv_right).performClick();
        // The settings screen is named as a string here, so this assertion does not depend on that
        // class.
        assertEquals("com.elmevan.exsd.my.activity.SettingActivity", nextOf(home));
    }

    @Test
    public void switchModeTurnsTheMerchantIntoAMember() {
        AppTestSupport.signIn("13800000001");
        String token = UserSession.getInstance().getToken(app());
        HomeActivity home = start(HomeActivity.class, null);
        TextView change = (TextView) home.findViewById(R.id.tv_change);
        AppTestSupport.await(() -> change.getVisibility() == View.VISIBLE);
        // The switch button offers to change to member while the signed-in user is a merchant.
        assertEquals(app().getString(R.string.str_change_to_member), change.getText().toString());
        // the first user-info answer (still the merchant) must not land after the switch's
        AppTestSupport.await(AppTestSupport::httpIdle);
        try {
            change.performClick();
            AppTestSupport.await(() -> "M10001".equals(PrefsUtil.getString(app(), "userCode")));
            // The switch issues a new token, and the member code and member info panel replace the
            // merchant ones.
            assertFalse(token.equals(UserSession.getInstance().getToken(app())));
            assertEquals(app().getString(R.string.str_change_to_business), change.getText().toString());
            assertEquals(View.VISIBLE, home.findViewById(R.id.lly_member_info).getVisibility());
        } finally {
            // The switch changed the shared store record's code, so the merchant code is written
            // back for later tests.
            AppTestSupport.server().store.userById(1).addProperty("userCode", "B10001");
        }
    }

    @Test
    public void vipMenuShowsTheApplicationState() {
        AppTestSupport.signIn("13800000002");
        HomeActivity home = start(HomeActivity.class, null);
        ViewGroup menu = (ViewGroup) home.findViewById(R.id.gly_menu);
        // The VIP entry is the menu item tagged 10, and it exists only after the menu has been
        // built from the server answer.
        AppTestSupport.await(() -> menu.findViewWithTag(10) != null);
        JsonObject user = AppTestSupport.server().store.userById(2);
        try {
            // Audit status 1 means the application is still being reviewed, and only a message is
            // shown.
            user.addProperty("vipAuditStatus", "1");
            menu.findViewWithTag(10).performClick();
            AppTestSupport.await(() -> app().getString(R.string.str_vip_up).equals(dialogText(R.id.tv_msg_content)));

            // Status 0 with an opinion shows a failure dialog that carries the opinion, and
            // confirming it opens the upgrade screen.
            user.addProperty("vipAuditStatus", "0");
            user.addProperty("vipAuditOpinion", "The photo is blurred");
            menu.findViewWithTag(10).performClick();
            AppTestSupport.await(() -> "The photo is blurred".equals(dialogText(R.id.tv_msg_content)));
            assertEquals(app().getString(R.string.str_examine_fail), dialogText(R.id.tv_msg_title));
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_msg_confirm).performClick();
            assertEquals(UpGradeVipActivity.class.getName(), nextOf(home));

            // Status -1 goes straight to the upgrade screen, with no dialog.
            user.addProperty("vipAuditStatus", "-1");
            menu.findViewWithTag(10).performClick();
            assertEquals(UpGradeVipActivity.class.getName(), nextOf(home));

            // an answer with an opinion but no status changes nothing
            Handler handler = ReflectionHelpers.getField(home, "handler");
            // The message goes straight into the screen's handler with a parsed answer whose data
            // has an opinion but no audit status, so no server call is involved.
            handler.dispatchMessage(Message.obtain(handler, 225335, new Gson().fromJson(
                    "{\"code\":\"10000\",\"data\":{\"auditOpinion\":\"The photo is blurred\"}}",
                    new TypeToken<BaseVo<UpGradeVipVo>>() {}.getType())));
            // No activity is started, which shows that such an answer is ignored.
            assertNull(shadowOf(home).getNextStartedActivity());
        } finally {
            // The audit fields are removed rather than reset, because the seeded record had none.
            user.remove("vipAuditStatus");
            user.remove("vipAuditOpinion");
        }
    }

    @Test
    public void webPageTabShowsThePlatformRulesAndItsStates() {
        MyWebViewActivity page = start(MyWebViewActivity.class, null);
        WebView web = (WebView) page.findViewById(R.id.webView);
        // With no extras the page loads the bundled platform-rules asset under the college tab
        // title, and it hides the back button because it sits inside a tab.
        assertEquals("file:///android_asset/html/platform_rule.html", shadowOf(web).getLastLoadedUrl());
        assertEquals(app().getString(R.string.main_tab_sxy), ((TextView) page.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(View.GONE, page.findViewById(R.id.tv_left).getVisibility());
        // A load error, sent directly to the page's WebViewClient, shows the no-data view and
        // hides the progress bar.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "offline", "file:///x");
        assertEquals(View.VISIBLE, page.findViewById(R.id.lly_no_data).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.webProgress).getVisibility());

        // When started with title, type and URL extras, the page loads the given URL instead of
        // the default one.
        Intent agreement = new Intent(app(), MyWebViewActivity.class)
                .putExtra("title", "Agreement").putExtra("type", "register")
                .putExtra("url", "file:///android_asset/html/register_delegate.html");
        page = start(MyWebViewActivity.class, agreement);
        assertEquals("file:///android_asset/html/register_delegate.html",
                shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
