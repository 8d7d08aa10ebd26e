/*
 * Drives the message tabs, the notice list and the notice detail screen under Robolectric against
 * StubServer. Each test signs in, builds an activity, then polls with await until the asynchronous
 * HTTP loads have filled the views. The points helpers at the bottom find the tab whose fragment
 * carries messageType 3, and return null until its view exists. Every await condition therefore
 * checks for null before it reads the adapter. Read state, paging, markup stripping and failure
 * handling are all judged from the adapters and views, not from the requests.
 */
package com.elmevan.exsd.message;

import static com.elmevan.exsd.AppTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.elmevan.exsd.AppTestSupport;
import com.elmevan.exsd.R;
import com.elmevan.exsd.message.activity.MessageActivity;
import com.elmevan.exsd.message.activity.NoticeActivity;
import com.elmevan.exsd.message.activity.NoticeDetailActivity;
import com.elmevan.exsd.message.vo.MessageVo;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MessageTest {

    /**
     * Shows that the server records reads: the first load still shows message 0 as unread ("0"),
     * and a second, fresh activity gets both rows back as read ("1").
     */
    @Test
    public void openingATabMarksItsMessagesRead() {
        AppTestSupport.signIn("13800000002");
        // setup() runs create, start and resume, so the tab loads start here; setCurrentItem(2)
        // selects the third page, whose fragment the helpers find by messageType 3.
        MessageActivity messages = Robolectric.buildActivity(MessageActivity.class).setup().get();
        ((ViewPager) messages.findViewById(R.id.viewPager)).setCurrentItem(2);
        await(() -> points(messages) != null && points(messages).getCount() == 2);
        assertEquals("0", ((MessageVo) points(messages).getItem(0)).getIsRead());

        // opened again, the points tab comes back read from the server
        MessageActivity again = Robolectric.buildActivity(MessageActivity.class).setup().get();
        // A new activity is used rather than a refresh, so the read flags can only come from what
        // the server now returns.
        await(() -> points(again) != null && points(again).getCount() == 2
                && "1".equals(((MessageVo) points(again).getItem(0)).getIsRead())
                && "1".equals(((MessageVo) points(again).getItem(1)).getIsRead()));
    }

    @Test
    public void noticesListOpenDetailAndComeBackWithoutRepeatedRows() {
        AppTestSupport.signIn("13800000001");
        ActivityController<NoticeActivity> controller = Robolectric.buildActivity(NoticeActivity.class).setup();
        NoticeActivity notices = controller.get();
        ListView list = notices.findViewById(R.id.swipe_target);
        // both first-page requests (refresh and resume) answered before asking for the next page
        await(() -> AppTestSupport.httpIdle() && list.getAdapter().getCount() == 20);
        SwipeToLoadLayout swipe = notices.findViewById(R.id.swipe_to_loadlayout);
        // Setting loading-more by hand fires the load-more callback; the count going from 20 to 22
        // shows that page two holds the last two notices.
        swipe.setLoadingMore(true);
        await(() -> list.getAdapter().getCount() == 22);
        // the last page is reached: load-more switches off
        swipe.setLoadingMore(true);

        // the notice's image becomes a marker and no markup is left
        String content = ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_notice_content)).getText().toString();
        // The expected text contains "[", where the notice's image appears as a marker in plain
        // text.
        assertTrue(content, content.startsWith("New shops have joined more are coming. ["));
        // U+FFFC is the object replacement character that an image span would leave behind, so
        // neither it nor any "<" may remain.
        assertFalse(content, content.contains("\uFFFC") || content.contains("<"));
        // other tags are only dropped
        assertEquals("Notice 2: card and QR hours change this week.",
                ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.tv_notice_content)).getText().toString());

        // Clicking row 0 must start the detail screen with that notice's id (101), which the two
        // asserts below read off the started intent.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent detail = shadowOf(notices).getNextStartedActivity();
        assertEquals(NoticeDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(101, detail.getIntExtra("noticeId", 0));
        // This cycle stands for coming back from the detail screen; the resume reloads page 1, so
        // the count must drop back to 20, not 40.
        controller.pause().stop().restart().start().resume();
        // Row 0 now reads as read because opening its detail told the server so.
        await(() -> list.getAdapter().getCount() == 20 && "1".equals(((MessageVo) list.getAdapter().getItem(0)).getIsRead()));
        // A read notice hides its unread hint with INVISIBLE, not GONE, so the row keeps its
        // layout.
        assertEquals(View.INVISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.iv_notice_hint).getVisibility());
        // back at page 1, the next page loads again
        await(AppTestSupport::httpIdle);
        swipe.setLoadingMore(true);
        await(() -> list.getAdapter().getCount() == 22);
    }

    @Test
    public void aFailedNoticeRefreshEndsTheSpinner() throws Exception {
        AppTestSupport.signIn("13800000001");
        NoticeActivity notices = Robolectric.buildActivity(NoticeActivity.class).setup().get();
        // The first page must be fully loaded and no request in flight, or a late reply from the
        // working server could mask the failure.
        await(() -> AppTestSupport.httpIdle() && ((ListView) notices.findViewById(R.id.swipe_target)).getAdapter().getCount() == 20);
        SwipeToLoadLayout swipe = notices.findViewById(R.id.swipe_to_loadlayout);
        // The exsd.server property is pointed at a local port where the request fails, so the next
        // refresh errors out.
        System.setProperty("exsd.server", "http://127.0.0.1:1");
        try {
            swipe.setRefreshing(true);
            // The fly_status overlay turning visible is the sign that the failure path ran.
            await(() -> notices.findViewById(R.id.fly_status).getVisibility() == View.VISIBLE);
        } finally {
            // Runs in finally so that AppTestSupport.server() is called again even when the await
            // times out.
            AppTestSupport.server();
        }
        // The swipe layout's private status field is read back; 0 is taken as the idle state,
        // meaning the spinner has been ended.
        assertEquals(0, AppTestSupport.swipeField(swipe, "status"));
    }

    @Test
    public void aRefreshThatFindsNoMessagesEmptiesTheList() {
        AppTestSupport.signIn("13800000002");
        MessageActivity messages = Robolectric.buildActivity(MessageActivity.class).setup().get();
        ((ViewPager) messages.findViewById(R.id.viewPager)).setCurrentItem(2);
        await(() -> points(messages) != null && points(messages).getCount() == 2);
        View tab = pointsTab(messages);
        ListView list = tab.findViewById(R.id.swipe_target);
        assertEquals(2, list.getCount());

        // the next refresh finds no points messages: signed in as a user who has none
        StubServer server = AppTestSupport.server();
        // A deep copy of user 2 with a new id and phone gives a signed-in user for whom the server
        // holds no points messages.
        JsonObject user = server.store.userById(2).deepCopy();
        user.addProperty("userId", 99);
        user.addProperty("phone", "13800000099");
        server.store.users.add(user);
        try {
            AppTestSupport.signIn("13800000099");
            ((SwipeToLoadLayout) tab.findViewById(R.id.swipe_to_loadlayout)).setRefreshing(true);
            await(() -> points(messages).getCount() == 0);
            assertEquals(0, list.getCount());
        } finally {
            // Removing the extra user in finally keeps it out of the store for the tests that run
            // next.
            server.store.users.remove(user);
        }
    }

    @Test
    public void noticeDetailShowsTitleTimeAndContent() {
        AppTestSupport.signIn("13800000001");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NoticeDetailActivity.class).putExtra("noticeId", 101);
        NoticeDetailActivity detail = Robolectric.buildActivity(NoticeDetailActivity.class, intent).setup().get();
        await(() -> "Notice 1".equals(((TextView) detail.findViewById(R.id.tv_detail_title)).getText().toString()));
        // The expected string is formatted with the default locale and time zone, as the screen is
        // expected to format it; the exact clock time is never fixed in the test.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(1765000000000L)),
                ((TextView) detail.findViewById(R.id.tv_detail_publish_time)).getText().toString());
        // ShadowWebView records the last loadDataWithBaseURL call, so the test reads the HTML the
        // screen passed in without rendering it.
        ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) detail.findViewById(R.id.web_detail_content)).getLastLoadDataWithBaseURL();
        assertTrue(page.data.contains("charset=\"utf-8\"") && page.data.contains("New shops have joined"));
    }

    /** The list of the points tab (type 3), once its view exists. */
    private static ListAdapter points(MessageActivity activity) {
        View tab = pointsTab(activity);
        // Returning null rather than throwing lets await keep polling until the fragment has
        // created its view.
        return tab == null ? null : ((ListView) tab.findViewById(R.id.swipe_target)).getAdapter();
    }

    /** The view of the points tab (type 3), null until it exists. */
    private static View pointsTab(MessageActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Fragments without a view are skipped; every fragment is assumed to carry arguments
            // with messageType.
            if (f.getView() != null && f.getArguments().getInt("messageType") == 3) {
                return f.getView();
            }
        }
        return null;
    }
}
