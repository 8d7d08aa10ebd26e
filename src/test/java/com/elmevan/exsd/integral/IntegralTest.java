/*
 * Exercises the points, fund and enjoy-points screens against the test server. Each test signs in,
 * builds an activity and waits with await until the asynchronous answers appear in the list
 * adapters or the status overlay. The server address is read from the exsd.server system property,
 * so a test points it at an unreachable address to force failures and then calls
 * AppTestSupport.server() to restore it. The enjoy-points tests move between months with the arrow
 * buttons, and each move waits for the day tab's first row to carry the expected year-month. Some
 * tests change the shared server store's user record and put the saved values back in finally.
 */
package com.elmevan.exsd.integral;

import static com.elmevan.exsd.AppTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.elmevan.exsd.AppTestSupport;
import com.elmevan.exsd.R;
import com.elmevan.exsd.integral.activity.EnioyIntegralDetailActivity;
import com.elmevan.exsd.integral.activity.FundDetailActivity;
import com.elmevan.exsd.integral.activity.IntegralDetailActivity;
import com.elmevan.exsd.integral.activity.XIntegralOpreateActivity;
import com.elmevan.exsd.integral.fragment.EnjoyIntegralFragment;
import com.elmevan.exsd.integral.fragment.EveryDayEnjoyFragment;
import com.elmevan.exsd.integral.vo.EveryDayEnjoyVo;
import com.elmevan.exsd.integral.vo.FundDetailVo;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class IntegralTest {

    /**
     * The application context is used to resolve the expected strings, so the comparisons follow
     * whatever the resource values are.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void pointsAndFundRecordsAreListed() {
        AppTestSupport.signIn("13800000001");
        IntegralDetailActivity points = Robolectric.buildActivity(IntegralDetailActivity.class).setup().get();
        ListView pointRows = points.findViewById(R.id.swipe_target);
        // The list fills from a network answer, so the rows are read only after the adapter
        // reports both of them.
        await(() -> pointRows.getAdapter().getCount() == 2);
        assertEquals("50.00", text(points.findViewById(R.id.tv_e_total_integral)));
        assertEquals("20.00", text(points.findViewById(R.id.tv_jili_e_total_integral)));
        View first = pointRows.getAdapter().getView(0, null, pointRows);
        assertEquals("8.00", text(first.findViewById(R.id.tv_e_integral)));
        assertEquals("Demo Shop", text(first.findViewById(R.id.tv_product_name)));

        FundDetailActivity funds = Robolectric.buildActivity(FundDetailActivity.class).setup().get();
        ListView fundRows = funds.findViewById(R.id.swipe_target);
        // This uses at least two and not exactly two, because the check below only needs one row
        // with the recharge amount to be present.
        await(() -> fundRows.getAdapter().getCount() >= 2);
        boolean recharge = false;
        for (int i = 0; i < fundRows.getAdapter().getCount(); i++) {
            // conversions (source 2) are not listed; the settlement column is the audit date
            assertFalse("2".equals(((FundDetailVo) fundRows.getAdapter().getItem(i)).getSourceType()));
            View row = fundRows.getAdapter().getView(i, null, fundRows);
            // The recharge row is found by its amount, since the row order is not asserted.
            if ("900.00".equals(text(row.findViewById(R.id.tv_fund_amount)))) {
                recharge = true;
                assertEquals(context.getString(R.string.str_recharge), text(row.findViewById(R.id.tv_fund_from)));
                // Both expectations are formatted with monthDay, so they follow the default locale
                // and time zone, the same as the screen's output.
                assertEquals(monthDay(1762041600L), text(row.findViewById(R.id.tv_fund_date)));
                assertEquals(monthDay(1762128000L), text(row.findViewById(R.id.tv_fund_jiesuan_date)));
            }
        }
        // The test fails if no row carried the recharge amount, so the checks inside the loop
        // cannot pass by being skipped.
        assertTrue(recharge);
    }

    @Test
    public void listsShowNoDataNoNetworkAndFailure() {
        // The second user has no fund records, so the list settles on the no-data status.
        AppTestSupport.signIn("13800000002");
        FundDetailActivity empty = Robolectric.buildActivity(FundDetailActivity.class).setup().get();
        await(() -> shown(empty, R.string.str_load_no_data));

        // the server cannot be reached
        System.setProperty("exsd.server", "http://127.0.0.1:1");
        // The finally block restores the server address even when the wait times out, so later
        // tests are not left pointing at the dead address.
        try {
            IntegralDetailActivity down = Robolectric.buildActivity(IntegralDetailActivity.class).setup().get();
            await(() -> shown(down, R.string.str_load_failed));
        } finally {
            AppTestSupport.server();
        }

        // Clearing the active network makes the screen report no network.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        IntegralDetailActivity offline = Robolectric.buildActivity(IntegralDetailActivity.class).setup().get();
        // There is no wait here: the no-network status is already showing when setup returns.
        assertTrue(shown(offline, R.string.str_load_no_network));
    }

    @Test
    public void enjoyPointsConvertToBalance() {
        AppTestSupport.signIn("13800000001");
        // The test holds the same JSON record that the server changes, so the conversion can be
        // checked on it directly, and the originals are saved for restoring.
        JsonObject user = AppTestSupport.server().store.userById(1);
        String integral = user.get("integral").getAsString();
        String money = user.get("overMoney").getAsString();
        try {
            XIntegralOpreateActivity convert = Robolectric.buildActivity(XIntegralOpreateActivity.class).setup().get();
            EditText amount = convert.findViewById(R.id.et_convert);
            // a whole amount under 100 is checked once: the cursor then stays where the user puts it
            amount.setText("45");
            // The 2 s of main-looper time lets any delayed check on the typed amount finish before
            // the cursor is moved.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            amount.setSelection(0);
            // A further 3 s with the cursor at 0 shows that no later reformat moves it back to the
            // end.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertEquals(0, amount.getSelectionStart());
            // An amount of 200 is turned down with the first conversion message, and no request is
            // made.
            amount.setText("200");
            convert.findViewById(R.id.tv_x_integral_convert_commit).performClick();
            assertEquals(context.getString(R.string.str_x_integral_convert_content_one), dialogText());
            amount.setText("100");
            convert.findViewById(R.id.tv_x_integral_convert_commit).performClick();
            // The success dialog arrives after a server round trip, so the test waits for a dialog
            // whose content mentions the converted amount.
            await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tv_msg_content) != null
                    && dialogText().contains("100"));
            // After 100 is converted the points drop to 0 and the balance rises by exactly 100,
            // which means the seeded points were 100.
            assertEquals("0", user.get("integral").getAsString());
            assertEquals(Double.parseDouble(money) + 100, user.get("overMoney").getAsDouble(), 0.001);
            assertEquals(context.getString(R.string.str_useable_x_integral) + "0.00", text(convert.findViewById(R.id.tv_useable_x_integral)));
        } finally {
            // Writing the saved strings back keeps other tests that read this shared record
            // unaffected.
            user.addProperty("integral", integral);
            user.addProperty("overMoney", money);
        }
    }

    @Test
    public void enjoyPointsByMonthStayWithinTwelveMonthsAndRestartPaging() {
        AppTestSupport.signIn("13800000001");
        EnioyIntegralDetailActivity detail = Robolectric.buildActivity(EnioyIntegralDetailActivity.class).setup().get();
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        // The screen opens on the current month, so every move below is made relative to the year
        // and month taken from the clock.
        await(() -> days(detail) != null && firstDate(detail).startsWith(yearMonth(year, now.get(Calendar.MONTH) + 1)));

        // 12 in a past year, then one year back and forward a month: still 12
        click(detail, R.id.iv_reduce_year, yearMonth(year - 1, now.get(Calendar.MONTH) + 1));
        // Starting one month after the current one, each click steps forward to December of last
        // year. For example, when the current month is April, the clicks visit months 5 to 12.
        for (int m = now.get(Calendar.MONTH) + 2; m <= 12; m++) {
            click(detail, R.id.iv_add_month, yearMonth(year - 1, m));
        }
        // Going one year back from December of last year lands on December of the year before
        // that.
        click(detail, R.id.iv_reduce_year, yearMonth(year - 2, 12));
        assertFalse(detail.findViewById(R.id.iv_add_month).isEnabled());
        // The click is made even though the button is disabled, to show that the month label stays
        // at 12.
        detail.findViewById(R.id.iv_add_month).performClick();
        String month = text(detail.findViewById(R.id.tv_enjoy_integral_month));
        // The label ends in one unit character, which is cut off before the number is compared.
        assertEquals("12", month.substring(0, month.length() - 1));
        // The first page of December holds 20 days.
        await(() -> answered() && days(detail).getCount() == 20 && firstDate(detail).startsWith(yearMonth(year - 2, 12)));

        // the next page of December, then November starts again at page 1
        SwipeToLoadLayout swipe = everyDay(detail).getView().findViewById(R.id.swipe_to_loadlayout);
        // Load-more is switched on and then triggered directly, so the next page is fetched
        // without a swipe.
        swipe.setLoadMoreEnabled(true);
        swipe.setLoadingMore(true);
        // The second page brings December to 31 rows, which is 20 from the first page plus the
        // remaining 11 days.
        await(() -> days(detail).getCount() == 31);
        // Changing month has to restart paging, so November shows a fresh 20 rows rather than
        // adding to December's.
        click(detail, R.id.iv_reduce_month, yearMonth(year - 2, 11));
        assertEquals(20, days(detail).getCount());
        // November starts at day 30, so rows run from the last day of the month downward.
        assertEquals(yearMonth(year - 2, 11) + "-30", firstDate(detail));
    }

    @Test
    public void aMonthWithRowsHidesTheNoDataOfTheMonthBefore() {
        AppTestSupport.signIn("13800000001");
        EnioyIntegralDetailActivity detail = Robolectric.buildActivity(EnioyIntegralDetailActivity.class).setup().get();
        Calendar now = Calendar.getInstance();
        int month = now.get(Calendar.MONTH) + 1;
        await(() -> days(detail) != null && firstDate(detail).startsWith(yearMonth(now.get(Calendar.YEAR), month)));
        // the seeded conversion is in 2025-11, none in 2025-10
        for (int y = now.get(Calendar.YEAR); y > 2025; y--) {
            click(detail, R.id.iv_reduce_year, yearMonth(y - 1, month));
        }
        // Steps the month one click at a time toward October: down when above 10 and up when
        // below. For example, from 12 it visits 11 and then 10.
        for (int m = month; m != 10; m += m > 10 ? -1 : 1) {
            click(detail, m > 10 ? R.id.iv_reduce_month : R.id.iv_add_month, yearMonth(2025, m > 10 ? m - 1 : m + 1));
        }
        // The conversions tab keeps its own list and status overlay apart from the day tab.
        View conversions = tab(detail, EnjoyIntegralFragment.class).getView();
        assertTrue(shown(conversions, R.string.str_load_no_data));
        click(detail, R.id.iv_add_month, yearMonth(2025, 11));
        assertEquals(1, ((ListView) conversions.findViewById(R.id.list_view)).getAdapter().getCount());
        // Once November's single row arrives, the status overlay left over from October's empty
        // answer has to be hidden.
        assertEquals(View.GONE, conversions.findViewById(R.id.fly_status).getVisibility());
    }

    @Test
    public void aFailedRefreshEndsTheSpinnerAndARefreshReopensLoadMore() throws Exception {
        AppTestSupport.signIn("13800000001");
        IntegralDetailActivity points = Robolectric.buildActivity(IntegralDetailActivity.class).setup().get();
        SwipeToLoadLayout pointsSwipe = points.findViewById(R.id.swipe_to_loadlayout);
        // The test waits until no request is in flight, so that a late answer cannot reset the
        // layout state read below.
        await(() -> AppTestSupport.httpIdle() && ((ListView) points.findViewById(R.id.swipe_target)).getAdapter().getCount() == 2);
        // Once every row is loaded, a load-more attempt switches load-more off.
        pointsSwipe.setLoadingMore(true);
        assertEquals(false, AppTestSupport.swipeField(pointsSwipe, "loadMoreEnabled"));
        // A refresh starts again from the first page, so load-more is enabled again.
        pointsSwipe.setRefreshing(true);
        assertEquals(true, AppTestSupport.swipeField(pointsSwipe, "loadMoreEnabled"));
        await(AppTestSupport::httpIdle);
        // The same failure check then runs on the fund screen and on the enjoy-points day tab,
        // each after its first load has settled.
        refreshFails(pointsSwipe, points.getWindow().getDecorView());

        FundDetailActivity funds = Robolectric.buildActivity(FundDetailActivity.class).setup().get();
        await(() -> AppTestSupport.httpIdle() && ((ListView) funds.findViewById(R.id.swipe_target)).getAdapter().getCount() > 0);
        refreshFails(funds.findViewById(R.id.swipe_to_loadlayout), funds.getWindow().getDecorView());

        EnioyIntegralDetailActivity detail = Robolectric.buildActivity(EnioyIntegralDetailActivity.class).setup().get();
        await(() -> AppTestSupport.httpIdle() && answered() && days(detail) != null && days(detail).getCount() > 0);
        View days = everyDay(detail).getView();
        refreshFails(days.findViewById(R.id.swipe_to_loadlayout), days);
    }

    @Test
    public void enjoyPointsMonthsStillChangeAfterTheScreenIsRecreated() {
        AppTestSupport.signIn("13800000001");
        // The controller is kept so that the same activity can be recreated, as happens on a
        // configuration change.
        ActivityController<EnioyIntegralDetailActivity> controller = Robolectric.buildActivity(EnioyIntegralDetailActivity.class).setup();
        Calendar now = Calendar.getInstance();
        String month = yearMonth(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1);
        await(() -> answered() && days(controller.get()) != null && firstDate(controller.get()).startsWith(month));
        controller.recreate();
        EnioyIntegralDetailActivity detail = controller.get();
        await(() -> answered() && days(detail) != null && firstDate(detail).startsWith(month));
        // The month arrow still loads the year before on the recreated instance.
        click(detail, R.id.iv_reduce_year, yearMonth(now.get(Calendar.YEAR) - 1, now.get(Calendar.MONTH) + 1));
    }

    /** A pull-to-refresh while the server cannot be reached shows the failure and leaves the layout idle. */
    private static void refreshFails(SwipeToLoadLayout swipe, View screen) throws ReflectiveOperationException {
        // Pointing the server at an unreachable address makes the refresh started below fail.
        System.setProperty("exsd.server", "http://127.0.0.1:1");
        try {
            swipe.setRefreshing(true);
            await(() -> shown(screen, R.string.str_load_failed));
        } finally {
            AppTestSupport.server();
        }
        // A status field of 0 means the layout has left both its refreshing and loading states.
        assertEquals(0, AppTestSupport.swipeField(swipe, "status"));
    }

    /**
     * Clicks a month arrow and waits for the day tab to show the expected month. The month needs
     * at least one row, because an empty list gives "" as its first date and the wait never
     * matches.
     */
    private static void click(Activity activity, int arrow, String expectedMonth) {
        activity.findViewById(arrow).performClick();
        await(() -> answered() && firstDate(activity).startsWith(expectedMonth));
    }

    /** Both tabs have their answer: no loading dialog is showing. */
    private static boolean answered() {
        // Every dialog that is still showing counts as a load in progress, not only loading
        // dialogs.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                return false;
            }
        }
        return true;
    }

    private static EveryDayEnjoyFragment everyDay(Activity activity) {
        return tab(activity, EveryDayEnjoyFragment.class);
    }

    private static <T extends Fragment> T tab(Activity activity, Class<T> type) {
        // Only fragments whose view has been created are returned. The method casts to
        // EnioyIntegralDetailActivity, so it works only for that screen.
        for (Fragment f : ((EnioyIntegralDetailActivity) activity).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.getView() != null) {
                return type.cast(f);
            }
        }
        return null;
    }

    private static ListAdapter days(Activity activity) {
        EveryDayEnjoyFragment f = everyDay(activity);
        // The result is null while the day fragment has no view yet, and the callers check for
        // that before reading rows.
        return f == null ? null : ((ListView) f.getView().findViewById(R.id.list_view)).getAdapter();
    }

    private static String firstDate(Activity activity) {
        ListAdapter days = days(activity);
        // An empty adapter gives "" rather than failing, but a null adapter from days() would
        // throw, which is why the waits test days() first.
        return days.getCount() == 0 ? "" : ((EveryDayEnjoyVo) days.getItem(0)).getDate();
    }

    private static String yearMonth(int year, int month) {
        // Locale.US keeps the digits ASCII whatever the device locale, and the month is padded to
        // two digits, so 3 becomes 03, to match the date strings in the rows.
        return String.format(Locale.US, "%d-%02d", year, month);
    }

    private static boolean shown(Activity activity, int text) {
        return shown(activity.getWindow().getDecorView(), text);
    }

    private static boolean shown(View screen, int text) {
        View status = screen.findViewById(R.id.fly_status);
        // The status counts as shown only when the overlay is visible and its text equals the
        // given resource string.
        return status.getVisibility() == View.VISIBLE
                && screen.getContext().getString(text).equals(text(status.findViewById(R.id.tv_load_status)));
    }

    private static String dialogText() {
        return text(ShadowDialog.getLatestDialog().findViewById(R.id.tv_msg_content));
    }

    private static String monthDay(long seconds) {
        // The value is given in seconds and is multiplied by 1000 for Date, then formatted as
        // month and day in the default locale.
        return new SimpleDateFormat("MM-dd", Locale.getDefault()).format(new Date(seconds * 1000));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
