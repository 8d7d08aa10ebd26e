/*
 * Drives the shop-browsing screens under Robolectric against the HTTP test server from
 * AppTestSupport and checks what they show and which screens they open. Each test builds an
 * activity and waits with AppTestSupport.await until its asynchronous loads land. It then reads
 * adapters, views and the intents the activity started. Tests that add shops or product rows to
 * the shared ShopRoutes and ProductRoutes lists remove them in finally, because those lists
 * outlive the test and other tests count their rows. The helpers at the end turn list adapters
 * into name lists, run a search, or let late replies arrive before the next step.
 */
package com.elmevan.exsd.browse;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.elmevan.exsd.AppTestSupport;
import com.elmevan.exsd.R;
import com.elmevan.exsd.business.activity.BusinessActivity;
import com.elmevan.exsd.business.activity.BusinessAllCategoryActivity;
import com.elmevan.exsd.business.activity.BusinessCategoryActivity;
import com.elmevan.exsd.business.activity.BusinessCategoryDetailActivity;
import com.elmevan.exsd.business.activity.BusinessSearchActivity;
import com.elmevan.exsd.business.activity.CityActivity;
import com.elmevan.exsd.business.vo.BusinessSimpleVo;
import com.elmevan.exsd.business.vo.CityVo;
import com.elmevan.exsd.common.util.PrefsUtil;
import com.elmevan.exsd.common.util.StateNotifier;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import stubs.server.ProductRoutes;
import stubs.server.ShopRoutes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shop browsing against the stand-in server: near shops, city choice, search, categories, shop detail. */
@RunWith(RobolectricTestRunner.class)
public class BrowseJobsTest {
    /**
     * City JSON in the shape CityVo parses. Stored as a one-item array under businessCityHistory,
     * it gives the browse and city screens a saved city to start from.
     */
    private static final String SHENZHEN = "{\"regionId\":4403,\"regionName\":\"Shenzhen\",\"lat\":\"22.54\",\"lon\":\"114.05\"}";

    /**
     * Every test runs as the same signed-in user, so the server answers with that account's data.
     */
    @Before
    public void signIn() {
        AppTestSupport.signIn("13800000002");
    }

    @Test
    public void nearShopsOfTheCityNearestFirstAndACityChoiceReloads() {
        // The saved history must be in place before the activity is built, because setup() runs
        // the activity's startup at once.
        PrefsUtil.putString(RuntimeEnvironment.getApplication(), "businessCityHistory", "[" + SHENZHEN + "]");
        BusinessActivity ui = Robolectric.buildActivity(BusinessActivity.class).setup().get();
        ListView list = (ListView) ui.findViewById(R.id.swipe_target);
        // The adapter has four rows but there are three names, because names(list, 1) skips row 0.
        // The shop rows therefore begin at position 1, and the expected order is nearest first.
        AppTestSupport.await(() -> list.getAdapter().getCount() == 4);
        assertEquals("[Green Tea House, Bay Hotel, Harbour Noodles]", names(list, 1).toString());
        // Row 2 is the second shop; its distance label is expected as 1.5km.
        View row = list.getAdapter().getView(2, null, list);
        assertEquals("1.5km", ((TextView) row.findViewById(R.id.tv_distance)).getText().toString());

        // Position 1 is the first shop row, which opens the detail screen with shopsId 1.
        list.performItemClick(null, 1, 1);
        Intent detail = shadowOf(ui).getNextStartedActivity();
        assertEquals(BusinessCategoryDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(1, detail.getIntExtra("shopsId", -1));

        ((ViewGroup) ui.findViewById(R.id.gly_menu)).getChildAt(0).performClick();
        // The first child of the menu grid opens a category screen; the category id travels as a
        // String extra, not an int.
        Intent category = shadowOf(ui).getNextStartedActivity();
        assertEquals(BusinessCategoryActivity.class.getName(), category.getComponent().getClassName());
        assertEquals("1", category.getStringExtra("classificationId"));

        // no fix here: the failure is shown before a city is chosen
        AppTestSupport.await(() -> ui.getString(R.string.str_locate_failure).equals(((TextView) ui.findViewById(R.id.tv_location)).getText().toString()));
        // The location label must show the failure text before the city is sent. The city then
        // goes through the StateNotifier singleton under the key selectCity.
        CityVo beijing = new Gson().fromJson("{\"regionId\":1101,\"regionName\":\"Beijing\",\"lat\":\"39.91\",\"lon\":\"116.40\"}", CityVo.class);
        StateNotifier.getInstance().notifyListeners(beijing, "selectCity");
        // Beijing has two shops, so the list has three rows counting row 0. The choice also moves
        // Beijing to the front of the saved history, which the prefix check below reads.
        AppTestSupport.await(() -> list.getAdapter().getCount() == 3);
        assertEquals("[City Cinema, Old Town Dumplings]", names(list, 1).toString());
        assertEquals("Beijing", ((TextView) ui.findViewById(R.id.tv_location)).getText().toString());
        assertTrue(PrefsUtil.getString(ui, "businessCityHistory").startsWith("[{\"regionId\":1101"));
    }

    @Test
    public void nearShopsFailureShowsTheStatusInPlaceOfTheListAndRetryReloads() {
        PrefsUtil.putString(RuntimeEnvironment.getApplication(), "businessCityHistory", "[" + SHENZHEN + "]");
        // Points the app at a local port where no server answers, so the first load fails.
        System.setProperty("exsd.server", "http://127.0.0.1:1");
        BusinessActivity ui;
        try {
            ui = Robolectric.buildActivity(BusinessActivity.class).setup().get();
            // The wait sits inside try so that AppTestSupport.server() in finally runs even if it
            // times out, before the retry below needs an answering server.
            AppTestSupport.await(() -> ui.findViewById(R.id.fly_status).getVisibility() == View.VISIBLE);
        } finally {
            AppTestSupport.server();
        }
        // While the status view is shown, the swipe layout is gone. Tapping the status view
        // retries, and the list comes back with four rows.
        assertEquals(View.GONE, ui.findViewById(R.id.swipe_to_loadlayout).getVisibility());
        ui.findViewById(R.id.fly_status).performClick();
        ListView list = (ListView) ui.findViewById(R.id.swipe_target);
        AppTestSupport.await(() -> list.getAdapter().getCount() == 4);
        assertEquals(View.VISIBLE, ui.findViewById(R.id.swipe_to_loadlayout).getVisibility());
    }

    @Test
    public void cityListGroupedByLetterFiltersAndTheChoiceGoesBack() {
        PrefsUtil.putString(RuntimeEnvironment.getApplication(), "businessCityHistory", "[" + SHENZHEN + "]");
        CityActivity ui = Robolectric.buildActivity(CityActivity.class).setup().get();
        ListView list = (ListView) ui.findViewById(R.id.listView);
        // Seven rows give six titles because titles() starts at 1 and leaves row 0 out. Letter
        // headers come back as their toString() and cities as CityVo names, grouped under B, G and
        // S.
        AppTestSupport.await(() -> list.getAdapter().getCount() == 7);
        assertEquals("[B, Beijing, G, Guangzhou, S, Shenzhen]", titles(list).toString());
        ViewGroup history = (ViewGroup) ui.findViewById(R.id.gly_history);
        // History holds the saved city and the hot grid holds the server's hot cities, both as
        // TextView children.
        assertEquals("Shenzhen", ((TextView) history.getChildAt(0)).getText().toString());
        ViewGroup hot = (ViewGroup) ui.findViewById(R.id.gly_hot);
        assertEquals("Beijing", ((TextView) hot.getChildAt(0)).getText().toString());

        EditText search = (EditText) ui.findViewById(R.id.et_search);
        search.setText("Guang");
        // The filter runs on the Enter key; afterwards only the G group remains.
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("[G, Guangzhou]", titles(list).toString());

        // A temporary listener records every value posted to StateNotifier. It is removed in
        // finally because the notifier is a shared singleton that outlives this test.
        List<Object> chosen = new ArrayList<>();
        StateNotifier.StateListener listener = (value, key) -> chosen.add(value);
        StateNotifier.getInstance().addListener(listener);
        try {
            // After filtering, position 2 is the city row under the G header. The hot-city tap
            // after it adds a second recorded value.
            list.performItemClick(null, 2, 2);
            hot.getChildAt(0).performClick();
        } finally {
            StateNotifier.getInstance().removeListener(listener);
        }
        CityVo city = (CityVo) chosen.get(0);
        assertEquals(4401, city.getRegionId());
        assertEquals("Guangzhou", city.getRegionName());
        // Choosing from the list posts the CityVo and finishes the screen.
        assertTrue(ui.isFinishing());
        assertEquals("Beijing", ((CityVo) chosen.get(1)).getRegionName());
    }

    @Test
    public void searchByKeywordKeepsHistoryPagesAndShowsNoData() {
        // Twenty-five copies of shop 2 with new ids and names put more than one page of matches
        // for the keyword chain on the server.
        List<JsonObject> chain = new ArrayList<>();
        for (int i = 1; i <= 25; i++) {
            // deepCopy keeps the edits below off the shared shop 2 record.
            JsonObject shop = ShopRoutes.shopById(2).deepCopy();
            shop.addProperty("id", 9000 + i);
            shop.addProperty("shopsName", "Chain Store " + i);
            chain.add(shop);
        }
        // The copies stay in the shared shop list for the whole test and are removed in finally.
        ShopRoutes.shops.addAll(chain);
        try {
            BusinessSearchActivity ui = Robolectric.buildActivity(BusinessSearchActivity.class).setup().get();
            ListView list = (ListView) ui.findViewById(R.id.swipe_target);
            search(ui, "noodles");
            AppTestSupport.await(() -> list.getAdapter().getCount() == 1);
            assertEquals("Harbour Noodles", ((BusinessSimpleVo) list.getAdapter().getItem(0)).getShopsName());
            // The only match is shop 2, so the click opens its detail with shopsId 2.
            list.performItemClick(null, 0, 0);
            assertEquals(2, shadowOf(ui).getNextStartedActivity().getIntExtra("shopsId", -1));
            // settle() between searches lets late replies to the previous keyword land first, so
            // the counts asserted next belong to the new keyword.
            settle();

            search(ui, "chain");
            // The first page holds 20 of the 25 matches. One load-more brings the last 5; a second
            // load-more finds nothing left, so the count stays 25.
            AppTestSupport.await(() -> list.getAdapter().getCount() == 20);
            settle();
            SwipeToLoadLayout swipe = (SwipeToLoadLayout) ui.findViewById(R.id.swipe_to_loadlayout);
            swipe.setLoadingMore(true);
            AppTestSupport.await(() -> list.getAdapter().getCount() == 25);
            swipe.setLoadingMore(true);
            settle();
            assertEquals(25, list.getAdapter().getCount());

            // A keyword with no match shows the status frame with its no-data view.
            search(ui, "no such shop");
            View status = ui.findViewById(R.id.fly_status);
            AppTestSupport.await(() -> status.getVisibility() == View.VISIBLE);
            assertEquals(View.VISIBLE, ui.findViewById(R.id.fly_no_data).getVisibility());

            // A new activity instance reads the saved keyword history newest first. Index 0 is the
            // last search, index 2 the first, and chain sits between them; tapping a chip runs
            // that search again.
            BusinessSearchActivity again = Robolectric.buildActivity(BusinessSearchActivity.class).setup().get();
            ViewGroup chips = (ViewGroup) again.findViewById(R.id.flowLayout);
            assertEquals("no such shop", ((TextView) chips.getChildAt(0)).getText().toString());
            assertEquals("noodles", ((TextView) chips.getChildAt(2)).getText().toString());
            chips.getChildAt(2).performClick();
            ListView again2 = (ListView) again.findViewById(R.id.swipe_target);
            AppTestSupport.await(() -> again2.getAdapter().getCount() == 1);
        } finally {
            ShopRoutes.shops.removeAll(chain);
        }
    }

    @Test
    public void categoryFromAllCategoriesListsItsShops() {
        // The category list comes from the server, and its first entry is Food.
        BusinessAllCategoryActivity all = Robolectric.buildActivity(BusinessAllCategoryActivity.class).setup().get();
        ListView categories = (ListView) all.findViewById(R.id.swipe_target);
        AppTestSupport.await(() -> categories.getAdapter().getCount() > 0);
        categories.performItemClick(null, 0, 0);
        Intent intent = shadowOf(all).getNextStartedActivity();
        assertEquals("Food", intent.getStringExtra("classificationName"));

        // The intent the list started is used unchanged to build the category screen, so its
        // extras drive both the title and the query.
        BusinessCategoryActivity ui = Robolectric.buildActivity(BusinessCategoryActivity.class, intent).setup().get();
        assertEquals("Food", ((TextView) ui.findViewById(R.id.tv_title)).getText().toString());
        ListView list = (ListView) ui.findViewById(R.id.swipe_target);
        AppTestSupport.await(() -> list.getAdapter().getCount() == 3);
        // names(list, 0) starts at row 0 because, unlike the browse screen, this list has no
        // leading non-shop row.
        assertEquals("[Green Tea House, Harbour Noodles, Old Town Dumplings]", names(list, 0).toString());
        // Row 2 is the third Food shop, id 4.
        list.performItemClick(null, 2, 2);
        assertEquals(4, shadowOf(ui).getNextStartedActivity().getIntExtra("shopsId", -1));
    }

    @Test
    public void shopDetailShowsGroupsProductsPictureAndCalls() {
        // Adds one group and one product of shop 2 to the shared product lists, removed again in
        // finally. The product belongs only to the new group.
        JsonObject group = JsonParser.parseString("{\"id\":9101,\"shopsId\":2,\"groupName\":\"Soups\"}").getAsJsonObject();
        JsonObject item = JsonParser.parseString("{\"id\":9101,\"shopsId\":2,\"groupId\":9101,\"commodityTypeId\":1,"
                + "\"commodityName\":\"Beef soup\",\"price\":21.5,\"status\":\"3\",\"pictures\":[\"/files/soup.png\"]}").getAsJsonObject();
        ProductRoutes.groups.add(group);
        ProductRoutes.items.add(item);
        try {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), BusinessCategoryDetailActivity.class).putExtra("shopsId", 2);
            BusinessCategoryDetailActivity ui = Robolectric.buildActivity(BusinessCategoryDetailActivity.class, intent).setup().get();
            TextView title = (TextView) ui.findViewById(R.id.tv_pager_title);
            AppTestSupport.await(() -> "Harbour Noodles".equals(title.getText().toString()));
            ListView groups = (ListView) ui.findViewById(R.id.listView_menu);
            // Shop 2 then has two groups: its existing one and the added one.
            assertEquals(2, groups.getAdapter().getCount());
            assertEquals(2, groups.getCount());
            // Before any group is tapped, the product side shows its no-data label.
            AppTestSupport.await(() -> ui.findViewById(R.id.tv_no_data).getVisibility() == View.VISIBLE);

            // Picking the added group loads its one product. Tapping the product shows the popup,
            // which is read through the private popupWindow field.
            groups.performItemClick(null, 1, 1);
            ListView products = (ListView) ui.findViewById(R.id.listView_info);
            AppTestSupport.await(() -> products.getAdapter().getCount() == 1);
            products.performItemClick(null, 0, 0);
            PopupWindow popup = ReflectionHelpers.getField(ui, "popupWindow");
            assertTrue(popup.isShowing());
            assertEquals("Beef soup", ((TextView) popup.getContentView().findViewById(R.id.tv_name)).getText().toString());
            // The price 21.5 is shown with two decimals, as 21.50.
            assertEquals("21.50", ((TextView) popup.getContentView().findViewById(R.id.tv_price)).getText().toString());

            // The phone row first asks for confirmation in a dialog; the confirm button then
            // starts the dial intent with the shop's number.
            ui.findViewById(R.id.lly_phone).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_msg_confirm).performClick();
            Intent dial = shadowOf(ui).getNextStartedActivity();
            assertEquals(Intent.ACTION_DIAL, dial.getAction());
            assertEquals("tel:13900000021", dial.getDataString());
        } finally {
            ProductRoutes.groups.remove(group);
            ProductRoutes.items.remove(item);
        }
    }

    /**
     * Searches by filling the field and tapping the search button, not by the Enter key.
     */
    private static void search(BusinessSearchActivity ui, String keyword) {
        ((EditText) ui.findViewById(R.id.et_search)).setText(keyword);
        ui.findViewById(R.id.tv_search).performClick();
    }

    /** Lets answers still on their way (the screens send some requests twice) arrive. */
    private static void settle() {
        // Waits at least 500 ms and until AppTestSupport reports no request in flight. It then
        // runs the main looper's queued tasks so their callbacks reach the views.
        long end = System.currentTimeMillis() + 500;
        AppTestSupport.await(() -> System.currentTimeMillis() > end && AppTestSupport.httpIdle());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Collects shop names from position from to the end. Every item must be a BusinessSimpleVo, or
     * the cast throws.
     */
    private static List<String> names(ListView list, int from) {
        List<String> out = new ArrayList<>();
        for (int i = from; i < list.getAdapter().getCount(); i++) {
            out.add(((BusinessSimpleVo) list.getAdapter().getItem(i)).getShopsName());
        }
        return out;
    }

    /**
     * Skips row 0, then maps CityVo rows to their region names and any other row, such as a letter
     * header, to its toString().
     */
    private static List<String> titles(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            Object o = list.getAdapter().getItem(i);
            out.add(o instanceof CityVo ? ((CityVo) o).getRegionName() : o.toString());
        }
        return out;
    }
}
