/*
 * Robolectric tests for a shop's product list: its four status tabs, adding and editing products,
 * and group management. All are driven through views against the ProductRoutes lists the server
 * answers from. Each test signs in the shop owner and opens the list as the shop screen does. It
 * then taps rows and dialog buttons and polls with AppTestSupport.await until server data or
 * adapter contents change. The tests pair status "3" with the selling tab, "2" with checking, "1"
 * with the sold tab and "4" with check-fail. Products and groups added to the static ProductRoutes
 * lists are removed in finally blocks, so later tests see the same data.
 */
package com.elmevan.exsd.product;

import android.app.Activity;

import android.content.Intent;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.elmevan.exsd.AppTestSupport;
import com.elmevan.exsd.R;
import com.elmevan.exsd.business.activity.BusinessAddProductActivity;
import com.elmevan.exsd.business.activity.BusinessEditProductActivity;
import com.elmevan.exsd.business.activity.BusinessPlayInfoActivity;
import com.elmevan.exsd.business.activity.BusinessProductListActivity;
import com.elmevan.exsd.business.activity.EditGroupActivity;
import com.elmevan.exsd.business.activity.ShowBigPhotoActivity;
import com.elmevan.exsd.business.adapter.GroupAdapter;
import com.elmevan.exsd.business.adapter.UploadPictureAdapter;
import com.elmevan.exsd.business.fragment.ProductCheckFailFragment;
import com.elmevan.exsd.business.fragment.ProductCheckFragment;
import com.elmevan.exsd.business.fragment.ProductSelledFragment;
import com.elmevan.exsd.business.fragment.ProductSellingFragment;
import com.elmevan.exsd.business.vo.BusinessGroupVo;
import com.elmevan.exsd.business.vo.BusinessProductVo;
import com.elmevan.exsd.common.dialog.LoadingDialog;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import stubs.server.ProductRoutes;
import stubs.server.ShopRoutes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Products and groups: the four product tabs, adding, editing and the group screen, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ProductJobsTest {
    /**
     * Id of the signed-in user's shop, used to count that shop's products when working out
     * expected tab sizes.
     */
    private int shopId;

    @Before
    public void signIn() {
        // The same call later points the app back at the server after a test has redirected it;
        // here it is made before sign-in for the same reason.
        AppTestSupport.server();
        AppTestSupport.signIn("13800000001");
        shopId = ShopRoutes.shopOfUser(1).get("id").getAsInt();
        // Granted up front so that no screen stops at a storage permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
    }

    @Test
    public void sellingTabTakesOffAndMovesToGroup() {
        BusinessProductListActivity list = openProductList();
        ProductSellingFragment selling = fragment(list, ProductSellingFragment.class);
        // Both the selling and checking tabs are awaited, because each loads its own list from the
        // server.
        AppTestSupport.await(() -> names(selling.productAdapter).contains("Green tea"));
        AppTestSupport.await(() -> names(rows(fragment(list, ProductCheckFragment.class))).contains("Dumplings"));
        selling.getView().findViewById(R.id.btn_manager).performClick();
        // Entering manage mode on a tab shows the activity's right-hand action.
        assertEquals(View.VISIBLE, list.findViewById(R.id.tv_right).getVisibility());

        select(selling.productAdapter, "Green tea");
        selling.getView().findViewById(R.id.lly_xiajia_product).performClick();
        confirm();
        AppTestSupport.await(() -> !names(selling.productAdapter).contains("Green tea"));
        // Taking a product off the shelf sets its server status to "1", the status the sold tab
        // lists.
        assertEquals("1", item("Green tea").get("status").getAsString());

        select(selling.productAdapter, "Beef noodles");
        selling.getView().findViewById(R.id.lly_groupa_to).performClick();
        ListView groups = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_view);
        int drinks = position(groups.getAdapter(), "Drinks");
        groups.performItemClick(null, drinks, drinks);
        confirm();
        // The expected group id is read from the dialog's adapter item, so the check does not rely
        // on known ids.
        int drinksId = ((BusinessGroupVo) groups.getAdapter().getItem(drinks)).getId();
        AppTestSupport.await(() -> item("Beef noodles").get("groupId").getAsInt() == drinksId);

        list.findViewById(R.id.tv_right).performClick();
        // The right-hand action leaves manage mode and shows the tab's manager button again.
        assertEquals(View.VISIBLE, selling.managerButton.getVisibility());
    }

    @Test
    public void offShelfTabPutsOnShelfAndDeletes_checkFailTabDeletes() {
        BusinessProductListActivity list = openProductList();
        ProductSelledFragment sold = fragment(list, ProductSelledFragment.class);
        AppTestSupport.await(() -> names(sold.adapter).contains("Orange juice"));
        sold.getView().findViewById(R.id.btn_manager).performClick();
        select(sold.adapter, "Orange juice");
        sold.getView().findViewById(R.id.lly_shangjia_product).performClick();
        confirm();
        // Putting a product on the shelf sets its status to "3". The second wait checks that the
        // sold tab also drops it.
        AppTestSupport.await(() -> "3".equals(item("Orange juice").get("status").getAsString()));
        AppTestSupport.await(() -> !names(sold.adapter).contains("Orange juice"));

        select(sold.adapter, "Tea cup");
        sold.getView().findViewById(R.id.lly_delete_product).performClick();
        confirm();
        // A delete removes the entry from ProductRoutes.items, so item() returns null.
        AppTestSupport.await(() -> item("Tea cup") == null);

        ProductCheckFailFragment failed = fragment(list, ProductCheckFailFragment.class);
        AppTestSupport.await(() -> names(failed.adapter).contains("Flower pot"));
        failed.getView().findViewById(R.id.btn_manager).performClick();
        select(failed.adapter, "Flower pot");
        failed.getView().findViewById(R.id.lly_delete_product).performClick();
        confirm();
        AppTestSupport.await(() -> item("Flower pot") == null && !names(failed.adapter).contains("Flower pot"));
    }

    @Test
    public void addProductKeepsDraftUploadsPhotosAndWaitsInChecking() throws Exception {
        ActivityController<BusinessProductListActivity> listController = productList();
        ProductCheckFragment check = fragment(listController.get(), ProductCheckFragment.class);
        check.getView().findViewById(R.id.lly_add_product).performClick();
        // The add screen's intent is kept so that the screen can be built twice from it, which
        // tests the saved draft.
        Intent addIntent = shadowOf(listController.get()).getNextStartedActivity();
        BusinessAddProductActivity add = Robolectric.buildActivity(BusinessAddProductActivity.class, addIntent).setup().get();
        ListView groups = (ListView) add.findViewById(R.id.list_view);
        // The group list loads asynchronously; picking a group before it has rows would find
        // nothing.
        AppTestSupport.await(() -> groups.getAdapter().getCount() > 0);
        ((EditText) add.findViewById(R.id.et_product_name)).setText("Lemonade");
        ((EditText) add.findViewById(R.id.et_product_price)).setText("7.5");
        // Index 1 in the type picker is the type shown as "Drinks", saved as commodityTypeId 2
        // (see the assertions below).
        pickType(add, 1);
        assertEquals("Drinks", ((TextView) add.findViewById(R.id.tv_type)).getText().toString());
        int drinks = position(groups.getAdapter(), "Drinks");
        groups.performItemClick(null, drinks, drinks);
        add.findViewById(R.id.tv_left).performClick();
        // Leaving through tv_left asks whether to keep the draft; confirming closes the screen.
        confirm();
        assertTrue(add.isFinishing());

        // A new instance built from the same intent must bring back the name and type saved as the
        // draft.
        add = Robolectric.buildActivity(BusinessAddProductActivity.class, addIntent).setup().get();
        assertEquals("Lemonade", ((EditText) add.findViewById(R.id.et_product_name)).getText().toString());
        assertEquals("Drinks", ((TextView) add.findViewById(R.id.tv_type)).getText().toString());
        GridView grid = (GridView) add.findViewById(R.id.grid_view);
        addPhoto(add, grid, photo("a"));
        addPhoto(add, grid, photo("b"));
        // Tile 0 opens the large preview, which must report 2 pictures in all.
        grid.performItemClick(null, 0, 0);
        Intent preview = shadowOf(add).getNextStartedActivity();
        ShowBigPhotoActivity big = Robolectric.buildActivity(ShowBigPhotoActivity.class, preview).setup().get();
        assertEquals("2", ((TextView) big.findViewById(R.id.tv_total_position)).getText().toString());
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.iv_delete_markView).performClick();
        confirm();
        // One picture is deleted, so the count is one picture plus the add tile: 2.
        assertEquals(2, grid.getAdapter().getCount());

        add.findViewById(R.id.tv_commit).performClick();
        BusinessAddProductActivity added = add;
        AppTestSupport.await(added::isFinishing);
        JsonObject lemonade = item("Lemonade");
        // The new product waits with status "2", type 2, the Drinks group id and the one picture
        // left.
        assertEquals("2", lemonade.get("status").getAsString());
        assertEquals(2, lemonade.get("commodityTypeId").getAsInt());
        assertEquals(groupId("Drinks"), lemonade.get("groupId").getAsInt());
        assertEquals(1, lemonade.getAsJsonArray("pictures").size());
        // Pausing and resuming the list makes the checking tab reload, so the new product appears
        // there.
        listController.pause().resume();
        AppTestSupport.await(() -> names(rows(check)).contains("Lemonade"));
    }

    @Test
    public void editProductKeepsGroupChoiceAndSavesThroughUpload() throws Exception {
        BusinessProductListActivity list = openProductList();
        ProductCheckFailFragment failed = fragment(list, ProductCheckFailFragment.class);
        AppTestSupport.await(() -> names(failed.adapter).contains("Car wash"));
        ListView rows = (ListView) failed.getView().findViewById(R.id.swipe_target);
        // The row index comes from the adapter's names, and the same index is used for the click.
        int carWash = names(failed.adapter).indexOf("Car wash");
        rows.performItemClick(null, carWash, carWash);
        ActivityController<BusinessEditProductActivity> controller =
                Robolectric.buildActivity(BusinessEditProductActivity.class, shadowOf(list).getNextStartedActivity()).setup();
        BusinessEditProductActivity edit = controller.get();
        assertEquals("Car wash", ((EditText) edit.findViewById(R.id.et_product_name)).getText().toString());
        ListView groups = (ListView) edit.findViewById(R.id.list_view);
        AppTestSupport.await(() -> groups.getAdapter().getCount() > 0);
        int drinks = position(groups.getAdapter(), "Drinks");
        groups.performItemClick(null, drinks, drinks);

        addPhoto(edit, (GridView) edit.findViewById(R.id.grid_view), photo("c"));
        Object before = groups.getAdapter().getItem(0);
        // After the photo is added, the screen stops and restarts. The group adapter reloads (its
        // first item becomes a new object), but the Drinks choice made earlier must still be the
        // one saved.
        controller.pause().stop().restart().start().resume();
        AppTestSupport.await(() -> groups.getAdapter().getCount() > 0 && groups.getAdapter().getItem(0) != before);
        ((EditText) edit.findViewById(R.id.et_product_name)).setText("Car wash deluxe");
        edit.findViewById(R.id.tv_commit).performClick();
        AppTestSupport.await(edit::isFinishing);
        JsonObject saved = item("Car wash deluxe");
        assertEquals(groupId("Drinks"), saved.get("groupId").getAsInt());
        // Two pictures are saved after one was added in this test.
        assertEquals(2, saved.getAsJsonArray("pictures").size());
        // A saved edit goes back to checking, status "2".
        assertEquals("2", saved.get("status").getAsString());
    }

    @Test
    public void groupsAreAddedRenamedAndDeleted() {
        BusinessAddProductActivity add = Robolectric.buildActivity(BusinessAddProductActivity.class,
                new Intent().putExtra("type", "1")).setup().get();
        add.findViewById(R.id.rly_edit_group).performClick();
        EditGroupActivity groups = Robolectric.buildActivity(EditGroupActivity.class,
                shadowOf(add).getNextStartedActivity()).setup().get();
        ListView listView = (ListView) groups.findViewById(R.id.list_view);
        AppTestSupport.await(() -> position(listView.getAdapter(), "Hot dishes") >= 0);
        // The group screen lists the shop's groups but never the "Ungrouped" entry.
        assertEquals(-1, position(listView.getAdapter(), "Ungrouped"));

        addGroup(groups, "Snacks");
        AppTestSupport.await(() -> position(listView.getAdapter(), "Snacks") >= 0);
        // The id is recorded so the rename below can be checked to keep it.
        int snacks = groupId("Snacks");
        addGroup(groups, "Snacks");
        // A second group with the same name is refused with the already-exists toast.
        assertEquals(groups.getString(R.string.str_this_group_is_exist), ShadowToast.getTextOfLatestToast());

        GroupAdapter adapter = (GroupAdapter) listView.getAdapter();
        // Row views come straight from the adapter with no convertView, and their rename button is
        // tapped.
        adapter.getView(position(adapter, "Snacks"), null, listView).findViewById(R.id.tv_rename).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_msg_content)).setText("Desserts");
        confirm();
        AppTestSupport.await(() -> position(listView.getAdapter(), "Desserts") >= 0);
        // A rename keeps the group's id and changes only its name.
        assertEquals(snacks, groupId("Desserts"));

        adapter.getView(position(adapter, "Desserts"), null, listView).findViewById(R.id.tv_delete).performClick();
        confirm();
        AppTestSupport.await(() -> position(listView.getAdapter(), "Desserts") < 0);
        // A delete removes the group from ProductRoutes.groups, so groupId() returns -1.
        assertEquals(-1, groupId("Desserts"));
    }

    @Test
    public void tenGroupsAreTheLimit() {
        List<JsonObject> extra = new ArrayList<>(); // groupsOf also lists "ungrouped"
        // The size includes the ungrouped entry, so starting at size-1 and stopping before 10
        // brings the shop's real groups to exactly ten. For example, a size of 4 means 3 real
        // groups; i then runs 3..9 and adds 7.
        for (int i = ProductRoutes.groupsOf(shopId).size() - 1; i < 10; i++) {
            JsonObject g = new JsonObject();
            g.addProperty("id", 900 + i);
            g.addProperty("shopsId", shopId);
            g.addProperty("groupName", "Extra " + i);
            extra.add(g);
        }
        ProductRoutes.groups.addAll(extra);
        try {
            EditGroupActivity groups = Robolectric.buildActivity(EditGroupActivity.class).setup().get();
            ListView listView = (ListView) groups.findViewById(R.id.list_view);
            // The add button is tapped only after the screen shows at least ten rows, so its limit
            // check sees them.
            AppTestSupport.await(() -> listView.getAdapter().getCount() >= 10);
            groups.findViewById(R.id.lly_add_group).performClick();
            // At ten groups, the add button shows the limit toast.
            assertEquals(groups.getString(R.string.str_add_max_group_ten), ShadowToast.getTextOfLatestToast());
        } finally {
            ProductRoutes.groups.removeAll(extra);
        }
    }

    @Test
    public void sellingTabPagesByTen() {
        List<JsonObject> extra = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            // Copies of "Gift card" keep its shop and status, so they count toward this shop's
            // selling tab.
            JsonObject p = item("Gift card").deepCopy();
            p.addProperty("id", 800 + i);
            p.addProperty("commodityName", "Paged " + i);
            extra.add(p);
        }
        ProductRoutes.items.addAll(extra);
        try {
            BusinessProductListActivity list = openProductList();
            ProductSellingFragment selling = fragment(list, ProductSellingFragment.class);
            // The first page holds ten rows, though more than ten products are on sale.
            AppTestSupport.await(() -> selling.productAdapter.getCount() == 10);
            int onSale = 0;
            // The expected total after load-more is every on-sale product of this shop, counted
            // from the list the server reads. With twelve extras this is over ten, so a second
            // page must be appended.
            for (JsonObject p : ProductRoutes.items) {
                if (p.get("shopsId").getAsInt() == shopId && "3".equals(p.get("status").getAsString())) onSale++;
            }
            ((com.aspsine.swipetoloadlayout.SwipeToLoadLayout) selling.getView().findViewById(R.id.swipe_to_loadlayout)).setLoadingMore(true);
            int all = onSale;
            AppTestSupport.await(() -> selling.productAdapter.getCount() == all);
        } finally {
            ProductRoutes.items.removeAll(extra);
        }
    }

    @Test
    public void resumeAndTabSwitchReloadFromPageOne() {
        // Twelve extra rows for each of the checking, sold and check-fail statuses, so each tab
        // has more than one page.
        List<JsonObject> extra = paged("2", 600);
        extra.addAll(paged("1", 620));
        extra.addAll(paged("4", 640));
        try {
            ActivityController<BusinessProductListActivity> c = productList();
            Fragment check = fragment(c.get(), ProductCheckFragment.class);
            Fragment sold = fragment(c.get(), ProductSelledFragment.class);
            Fragment failed = fragment(c.get(), ProductCheckFailFragment.class);
            // Each tab is brought to its full length so the reload below has appended rows to
            // drop.
            secondPage(check, "2");
            secondPage(sold, "1");
            secondPage(failed, "4");
            c.pause().resume();
            // Waiting for HTTP to go idle and then draining the main looper makes sure responses
            // are applied before rows are counted.
            AppTestSupport.await(AppTestSupport::httpIdle);
            shadowOf(Looper.getMainLooper()).idle();
            // Pause and resume must reload every tab from page one, so each drops back to ten
            // rows.
            assertEquals(10, rows(check).getCount());
            assertEquals(10, rows(sold).getCount());
            assertEquals(10, rows(failed).getCount());

            secondPage(check, "2");
            ViewPager pager = (ViewPager) c.get().findViewById(R.id.viewpager);
            pager.setCurrentItem(1, false);
            // Switching away from the checking tab and back must also reload it from page one.
            pager.setCurrentItem(0, false);
            AppTestSupport.await(AppTestSupport::httpIdle);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(10, rows(check).getCount());
        } finally {
            ProductRoutes.items.removeAll(extra);
        }
    }

    @Test
    public void batchActionsReloadFromPageOne() {
        // The twelve status-"3" rows give the selling tab a second page.
        List<JsonObject> extra = paged("3", 600);
        extra.addAll(paged("1", 620));
        extra.addAll(paged("4", 640));
        try {
            BusinessProductListActivity list = openProductList();
            ProductSellingFragment selling = fragment(list, ProductSellingFragment.class);
            secondPage(selling, "3");
            selling.getView().findViewById(R.id.btn_manager).performClick();
            select(selling.productAdapter, "Row 600");
            selling.getView().findViewById(R.id.lly_xiajia_product).performClick();
            confirm();
            // After the take-off, the tab must show page one only, without "Row 600".
            reloaded(selling, "Row 600");
            secondPage(selling, "3");
            select(selling.productAdapter, "Row 601");
            selling.getView().findViewById(R.id.lly_groupa_to).performClick();
            ListView groups = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_view);
            // Any group will do, so the first dialog row is picked.
            groups.performItemClick(null, 0, 0);
            confirm();
            // A group move takes no product off the selling tab, so the wait is on the
            // update-group toast and idle HTTP, not on a missing name.
            AppTestSupport.await(() -> list.getString(R.string.str_product_update_group).equals(AppTestSupport.toast())
                    && AppTestSupport.httpIdle());
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(10, rows(selling).getCount());

            ProductSelledFragment sold = fragment(list, ProductSelledFragment.class);
            secondPage(sold, "1");
            sold.getView().findViewById(R.id.btn_manager).performClick();
            select(sold.adapter, "Row 620");
            sold.getView().findViewById(R.id.lly_shangjia_product).performClick();
            confirm();
            // Putting a product on the shelf reloads the sold tab from page one.
            reloaded(sold, "Row 620");
            secondPage(sold, "1");
            select(sold.adapter, "Row 621");
            sold.getView().findViewById(R.id.lly_delete_product).performClick();
            confirm();
            // A delete on the sold tab also reloads it from page one.
            reloaded(sold, "Row 621");

            ProductCheckFailFragment failed = fragment(list, ProductCheckFailFragment.class);
            secondPage(failed, "4");
            failed.getView().findViewById(R.id.btn_manager).performClick();
            select(failed.adapter, "Row 640");
            failed.getView().findViewById(R.id.lly_delete_product).performClick();
            confirm();
            // The check-fail tab follows the same rule after a delete.
            reloaded(failed, "Row 640");
        } finally {
            ProductRoutes.items.removeAll(extra);
        }
    }

    @Test
    public void checkingTabRefreshesAgainAfterAFailedLoad() {
        ProductCheckFragment check = fragment(openProductList(), ProductCheckFragment.class);
        // The first load has to finish before the server address is changed, or it would be the
        // request that fails.
        AppTestSupport.await(() -> AppTestSupport.httpIdle() && names(rows(check)).contains("Dumplings"));
        shadowOf(Looper.getMainLooper()).idle();
        // Points the app at a local port that the test expects to refuse connections, so the
        // refresh fails. The finally block restores the server even if waiting fails.
        System.setProperty("exsd.server", "http://127.0.0.1:1");
        try {
            swipe(check).setRefreshing(true);
            AppTestSupport.await(AppTestSupport::httpIdle);
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            AppTestSupport.server();
        }
        // A copy of "Dumplings" under a new name and id; it can only appear if the refresh after
        // the failure really reaches the server.
        JsonObject rolls = item("Dumplings").deepCopy();
        rolls.addProperty("id", 660);
        rolls.addProperty("commodityName", "Spring rolls");
        ProductRoutes.items.add(rolls);
        try {
            swipe(check).setRefreshing(true);
            AppTestSupport.await(() -> names(rows(check)).contains("Spring rolls"));
        } finally {
            ProductRoutes.items.remove(rolls);
        }
    }

    @Test
    public void recreatedListWiresTheRestoredTabs() {
        ActivityController<BusinessProductListActivity> c = productList();
        c.recreate();
        ProductSellingFragment selling = fragment(c.get(), ProductSellingFragment.class);
        AppTestSupport.await(() -> selling.getView() != null);
        selling.getView().findViewById(R.id.btn_manager).performClick();
        assertEquals(View.VISIBLE, c.get().findViewById(R.id.tv_right).getVisibility());
    }

    @Test
    public void editClosesTheLoadingDialogWhenTheSaveFails() {
        BusinessProductListActivity list = openProductList();
        ProductCheckFailFragment failed = fragment(list, ProductCheckFailFragment.class);
        AppTestSupport.await(() -> names(failed.adapter).contains("Car wash"));
        int carWash = names(failed.adapter).indexOf("Car wash");
        ((ListView) failed.getView().findViewById(R.id.swipe_target)).performItemClick(null, carWash, carWash);
        BusinessEditProductActivity edit = Robolectric.buildActivity(BusinessEditProductActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        // The edit screen's own loads must finish before the address changes, so that only the
        // save fails.
        AppTestSupport.await(AppTestSupport::httpIdle);
        System.setProperty("exsd.server", "http://127.0.0.1:1");
        try {
            edit.findViewById(R.id.tv_commit).performClick();
            // The save fails with the server-error toast.
            AppTestSupport.await(() -> edit.getString(R.string.str_server_error).equals(AppTestSupport.toast()));
        } finally {
            AppTestSupport.server();
        }
        // The loading dialog must be the latest one shown and must be closed after the failure.
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoadingDialog);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void addProductTakesTypesThatArriveAfterATapAndARepeatedPhoto() throws Exception {
        CountDownLatch typesHeld = new CountDownLatch(1);
        // The type-list route blocks on the latch, so the types reach the screen only after the
        // test counts it down.
        AppTestSupport.server().route(TYPES, c -> {
            typesHeld.await();
            return ProductRoutes.types;
        });
        BusinessAddProductActivity add;
        try {
            add = Robolectric.buildActivity(BusinessAddProductActivity.class, new Intent().putExtra("type", "1")).setup().get();
            // Tapping the type row before any types have arrived opens a dialog, which is
            // dismissed.
            add.findViewById(R.id.rly_product_group).performClick();
            ShadowDialog.getLatestDialog().dismiss();
            // Releases the types. pickType then waits until the screen holds them and picks index
            // 1.
            typesHeld.countDown();
            pickType(add, 1);
        } finally {
            // A second countDown has no effect once the latch is at zero. It makes sure the
            // handler never stays blocked if the steps above throw.
            typesHeld.countDown();
            // The route is put back to answer without waiting.
            AppTestSupport.server().route(TYPES, c -> ProductRoutes.types);
        }
        assertEquals("Drinks", ((TextView) add.findViewById(R.id.tv_type)).getText().toString());
        ((EditText) add.findViewById(R.id.et_product_name)).setText("Lemon tart");
        ((EditText) add.findViewById(R.id.et_product_price)).setText("9");
        GridView grid = (GridView) add.findViewById(R.id.grid_view);
        File tart = photo("tart");
        addPhoto(add, grid, tart);
        // The same file is added twice, and the saved product must keep both pictures.
        addPhoto(add, grid, tart);
        add.findViewById(R.id.tv_commit).performClick();
        AppTestSupport.await(add::isFinishing);
        assertEquals(2, item("Lemon tart").get("commodityTypeId").getAsInt());
        assertEquals(2, item("Lemon tart").getAsJsonArray("pictures").size());
    }

    @Test
    public void uploadPictureAdapterBindsWithoutRedrawingAndShowsRecycledRows() {
        UploadPictureAdapter adapter = new UploadPictureAdapter(RuntimeEnvironment.getApplication(), null);
        // With no pictures, the adapter still counts one tile.
        assertEquals(1, adapter.getCount());
        adapter.setPictures(new ArrayList<>(Arrays.asList("/a.png", "/b.png")));
        int[] redraws = {0};
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                redraws[0]++;
            }
        });
        // Binding a row must not notify data-set observers, so redraws stays at 0.
        View row = adapter.getView(0, null, null);
        assertEquals(0, redraws[0]);

        adapter.setEditMode(true);
        adapter.setHiddenPosition(1);
        // In edit mode, the hidden position's row is GONE. Reusing that same row for position 0
        // must make it visible again.
        assertEquals(View.GONE, adapter.getView(1, row, null).getVisibility());
        assertEquals(View.VISIBLE, adapter.getView(0, row, null).getVisibility());
    }

    /** The list as the shop display screen opens it. */
    private ActivityController<BusinessProductListActivity> productList() {
        BusinessPlayInfoActivity shop = Robolectric.buildActivity(BusinessPlayInfoActivity.class).setup().get();
        // Waits for the shop name so that the shop screen has loaded before its product-list row
        // is tapped.
        AppTestSupport.await(() -> ((TextView) shop.findViewById(R.id.tv_business_name)).getText().length() > 0);
        shop.findViewById(R.id.rly_business_display_product_list).performClick();
        ActivityController<BusinessProductListActivity> c =
                Robolectric.buildActivity(BusinessProductListActivity.class, shadowOf(shop).getNextStartedActivity()).setup();
        // Waiting for the check-fail fragment's view means the tabs' views exist before the tests
        // use them.
        AppTestSupport.await(() -> fragment(c.get(), ProductCheckFailFragment.class) != null
                && fragment(c.get(), ProductCheckFailFragment.class).getView() != null);
        return c;
    }

    private BusinessProductListActivity openProductList() {
        return productList().get();
    }

    private static <T extends Fragment> T fragment(FragmentActivity a, Class<T> type) {
        // Returns the first fragment of the type and null if none is attached; callers that wait
        // on it check for null.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        return null;
    }

    /**
     * Path the add screen fetches product types from; one test replaces its route for a while.
     */
    private static final String TYPES = "/shop-web/commodityType/list";

    /** Twelve more products of the status, named "Row <id>" from the first id on; returns them for removal. */
    private static List<JsonObject> paged(String status, int firstId) {
        List<JsonObject> extra = new ArrayList<>();
        // Ids firstId to firstId+11 are used. The copies keep "Gift card"'s shop and are added to
        // the server list at once.
        for (int id = firstId; id < firstId + 12; id++) {
            JsonObject p = item("Gift card").deepCopy();
            p.addProperty("id", id);
            p.addProperty("commodityName", "Row " + id);
            p.addProperty("status", status);
            extra.add(p);
        }
        ProductRoutes.items.addAll(extra);
        return extra;
    }

    private static SwipeToLoadLayout swipe(Fragment f) {
        return (SwipeToLoadLayout) f.getView().findViewById(R.id.swipe_to_loadlayout);
    }

    /** Refreshes the tab to page 1, then loads page 2, which holds the rest of the status. */
    private void secondPage(Fragment f, String status) {
        // Refreshing first resets the tab to ten rows, so load-more starts from page two.
        swipe(f).setRefreshing(true);
        AppTestSupport.await(() -> AppTestSupport.httpIdle() && rows(f).getCount() == 10);
        shadowOf(Looper.getMainLooper()).idle();
        swipe(f).setLoadingMore(true);
        int all = 0;
        // The expected total counts every product of this shop with the status. With the twelve
        // rows from paged, this exceeds ten.
        for (JsonObject p : ProductRoutes.items) {
            if (p.get("shopsId").getAsInt() == shopId && status.equals(p.get("status").getAsString())) all++;
        }
        int expected = all;
        AppTestSupport.await(() -> rows(f).getCount() == expected);
    }

    /** Waits for the reload after a batch action: page 1 alone, without the product the action took away. */
    private static void reloaded(Fragment f, String gone) {
        // HTTP must be idle and the product gone before the looper is drained and the ten rows of
        // page one are checked.
        AppTestSupport.await(() -> AppTestSupport.httpIdle() && !names(rows(f)).contains(gone));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(10, rows(f).getCount());
    }

    private static Adapter rows(Fragment f) {
        return ((ListView) f.getView().findViewById(R.id.swipe_target)).getAdapter();
    }

    private static List<String> names(Adapter adapter) {
        List<String> names = new ArrayList<>();
        // Every adapter passed here must hold BusinessProductVo items, or the cast fails.
        for (int i = 0; i < adapter.getCount(); i++) names.add(((BusinessProductVo) adapter.getItem(i)).getCommodityName());
        return names;
    }

    private static void select(Adapter adapter, String name) {
        // A missing name gives indexOf -1, so getView receives -1.
        adapter.getView(names(adapter).indexOf(name), null, null).findViewById(R.id.iv_select).performClick();
    }

    private static int position(Adapter groups, String name) {
        // Returns -1 when no group has the name; tests use this to check that a group is absent.
        for (int i = 0; i < groups.getCount(); i++) if (name.equals(((BusinessGroupVo) groups.getItem(i)).getGroupName())) return i;
        return -1;
    }

    private static JsonObject item(String name) {
        // Returns null when no product has the name, which the delete tests rely on.
        for (JsonObject p : ProductRoutes.items) if (name.equals(p.get("commodityName").getAsString())) return p;
        return null;
    }

    private static int groupId(String name) {
        // Reads the server's list, not the screen, so a -1 shows that the server no longer has the
        // group.
        for (JsonObject g : ProductRoutes.groups) if (name.equals(g.get("groupName").getAsString())) return g.get("id").getAsInt();
        return -1;
    }

    private static void confirm() {
        // Taps the confirm button of whichever dialog was shown last.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_msg_confirm).performClick();
    }

    private static void addGroup(EditGroupActivity groups, String name) {
        groups.findViewById(R.id.lly_add_group).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_msg_content)).setText(name);
        confirm();
    }

    /** Waits for the types to load, then picks the one at the index in the type picker. */
    private static void pickType(Activity a, int index) throws Exception {
        // The private "types" field is read by reflection, so that the test waits until the picker
        // has more than index entries.
        java.lang.reflect.Field types = a.getClass().getDeclaredField("types");
        types.setAccessible(true);
        AppTestSupport.await(() -> {
            try {
                return ((List<?>) types.get(a)).size() > index;
            } catch (IllegalAccessException e) {
                // Rethrown as an AssertionError so the failure ends the wait.
                throw new AssertionError(e);
            }
        });
        a.findViewById(R.id.rly_product_group).performClick();
        // The NumberPicker and the OK button are found by walking the dialog's view tree.
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        find(root, NumberPicker.class, null).setValue(index);
        find(root, Button.class, a.getString(android.R.string.ok)).performClick();
    }

    /** Taps the add tile, answers the album with a picture and the crop screen with the file. */
    private static void addPhoto(Activity a, GridView grid, File file) {
        // The looper is drained first so that the grid's children are laid out. The last child is
        // the add tile.
        shadowOf(Looper.getMainLooper()).idle();
        grid.performItemClick(null, grid.getChildCount() - 1, 0);
        ShadowActivity shadow = shadowOf(a);
        ShadowActivity.IntentForResult album = shadow.getNextStartedActivityForResult();
        // The album answers with a content Uri, and the crop screen answers with the file's path
        // in the "result" extra.
        shadow.receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        shadow.receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("result", file.getAbsolutePath()));
        // Drains the looper again so that the grid shows the new picture before the next call.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static File photo(String name) throws Exception {
        File f = File.createTempFile("product-" + name, ".png");
        Files.write(f.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        // Marked for deletion when the JVM exits.
        f.deleteOnExit();
        return f;
    }

    private static <V extends View> V find(View v, Class<V> type, String text) {
        // A null text matches any view of the type. A text given for a type that is not a TextView
        // would fail the cast.
        if (type.isInstance(v) && (text == null || text.contentEquals(((TextView) v).getText()))) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                V found = find(((ViewGroup) v).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
