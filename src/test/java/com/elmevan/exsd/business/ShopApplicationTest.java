/*
 * Drives the shop application, real-name and own-shop screens under Robolectric against the HTTP
 * test server. It checks form validation order, photo uploads, server records and the screens each
 * step starts. setUp registers AppTestSupport.Album as a content provider pointing at a freshly
 * written PNG and grants storage and camera permissions, so photo picks can complete without a
 * gallery or camera. Helpers tap through the photo dialog, check toasts and find buttons in
 * dialogs. Tests that change shared state, such as an audit status, the server property or a
 * route, put it back in finally.
 */
package com.elmevan.exsd.business;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.elmevan.exsd.AppTestSupport;
import com.elmevan.exsd.R;
import com.elmevan.exsd.business.activity.BusinessAllCategoryActivity;
import com.elmevan.exsd.business.activity.BusinessApplyActivity;
import com.elmevan.exsd.business.activity.BusinessApplyDetailActivity;
import com.elmevan.exsd.business.activity.BusinessApplyInfoActivity;
import com.elmevan.exsd.business.activity.BusinessAuthActivity;
import com.elmevan.exsd.business.activity.BusinessInfoActivity;
import com.elmevan.exsd.business.activity.BusinessPlayInfoActivity;
import com.elmevan.exsd.business.activity.BusinessProductListActivity;
import com.elmevan.exsd.business.activity.PhotoCropActivity;
import com.elmevan.exsd.business.vo.BusinessVo;
import com.elmevan.exsd.common.storage.AppStorage;
import com.elmevan.exsd.common.util.PrefsUtil;
import com.elmevan.exsd.home.activity.HomeActivity;
import com.elmevan.exsd.my.activity.UserAuthStatusActivity;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;

import javax.imageio.ImageIO;

import stubs.server.ApiError;
import stubs.server.Route;
import stubs.server.ShopRoutes;

import static com.elmevan.exsd.AppTestSupport.await;
import static com.elmevan.exsd.AppTestSupport.text;
import static com.elmevan.exsd.AppTestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shop application (2 steps, status), shop real-name, own shop data and own shop display. */
@RunWith(RobolectricTestRunner.class)
public class ShopApplicationTest {
    /**
     * Path of the PNG written in setUp. It is static so the crop test can pass it as the bitmap
     * extra, and it is replaced before every test.
     */
    static File picture;

    @Before
    public void setUp() throws Exception {
        // Runs first so the server is ready before any screen is built.
        AppTestSupport.server();
        Robolectric.setupContentProvider(AppTestSupport.Album.class, "shoptest.album");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA);
        picture = File.createTempFile("shop", ".png");
        // An all-black 50x30 RGB image is enough to be decoded, cropped and uploaded.
        ImageIO.write(new BufferedImage(50, 30, BufferedImage.TYPE_INT_RGB), "png", picture);
        // Makes the album provider's answer point at this picture for the content Uris the tests
        // hand back.
        AppTestSupport.Album.path = picture.getAbsolutePath();
    }

    /**
     * Compares only the latest toast. If a tap shows no toast, an earlier toast is what gets
     * compared.
     */
    private static void clickAndExpectToast(Activity a, int id, int message) {
        a.findViewById(id).performClick();
        assertEquals(a.getString(message), ShadowToast.getTextOfLatestToast());
    }

    /** Taps the photo slot's label, chooses the album and answers with the test picture. */
    private static void pickPhoto(Activity a, int labelId) {
        a.findViewById(labelId).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_select2).performClick();
        // Takes the pick intent and then clears the started list, so a later
        // getNextStartedActivity sees only what the screen starts afterwards.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).clearNextStartedActivities();
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://shoptest.album/1")));
    }

    /** The camera's row: an inserted image's Uri answers the test picture's path like the album. */
    public static class Media extends AppTestSupport.Album {
        /**
         * Every insert answers the same Uri, so the camera's output target is always row 1.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return Uri.parse("content://media/external/images/media/1"); }
    }

    /** Opens the own shop display, waits for the toast the failed lookup shows and checks the loading dialog is gone. */
    private static void shopDisplayFailsWith(String message) {
        BusinessPlayInfoActivity a = Robolectric.buildActivity(BusinessPlayInfoActivity.class).setup().get();
        await(() -> message.equals(AppTestSupport.toast()));
        // The dialog is read from a private field by reflection, so renaming that field breaks
        // this check.
        assertFalse(((Dialog) ReflectionHelpers.getField(a, "loadingDialog")).isShowing());
    }

    /**
     * Depth-first search that returns the last Button in view order. A Button is returned without
     * looking inside it, and null comes back when the tree has none. In the region dialog this
     * finds the last button, the one that accepts.
     */
    private static Button lastButton(View v) {
        if (v instanceof Button) {
            return (Button) v;
        }
        Button found = null;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = lastButton(((ViewGroup) v).getChildAt(i));
                found = b != null ? b : found;
            }
        }
        return found;
    }

    @Test
    public void applyStepOneTakesCategoryAndRegionOnToStepTwo() {
        AppTestSupport.signIn("13800000002");
        BusinessApplyActivity a = Robolectric.buildActivity(BusinessApplyActivity.class).setup().get();
        type(a, R.id.et_business_name, "Corner Bakery");

        a.findViewById(R.id.rly_classification).performClick();
        // The category pick is driven by hand: the started intent builds the category screen, and
        // that screen's result intent is fed back to the form.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        BusinessAllCategoryActivity categories = Robolectric.buildActivity(BusinessAllCategoryActivity.class, pick).setup().get();
        ListView list = categories.findViewById(R.id.swipe_target);
        // The category list has seven entries; the first is Food, which gives classificationId 1
        // below.
        await(() -> list.getAdapter().getCount() == 7);
        list.performItemClick(null, 0, 0);
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, shadowOf(categories).getResultIntent());
        assertEquals("Food", text(a, R.id.tv_classification));

        a.findViewById(R.id.rly_address).performClick();
        // Waits for a dialog whose class is exactly Dialog, not a subclass, and accepts the
        // regions it opens on.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().getClass() == Dialog.class);
        lastButton(ShadowDialog.getLatestDialog().getWindow().getDecorView()).performClick();
        assertEquals("Beijing Dongcheng District", text(a, R.id.tv_address));

        type(a, R.id.et_detail_address, "2 Park Lane");
        type(a, R.id.et_name, "Zhou Min");
        type(a, R.id.et_contact, "13800000002");
        a.findViewById(R.id.tv_next).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(BusinessApplyDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Corner Bakery", next.getStringExtra("shopsName"));
        assertEquals(1, next.getIntExtra("classificationId", 0));
        // Region ids of the accepted choice are province 11, city 1101 and area 110101. county
        // must be put as 0, since a missing extra would read -1 here.
        assertEquals(11, next.getIntExtra("province", 0));
        assertEquals(1101, next.getIntExtra("city", 0));
        assertEquals(110101, next.getIntExtra("area", 0));
        assertEquals(0, next.getIntExtra("county", -1));
    }

    @Test
    public void applyFormsCheckTheirFieldsInOrder() {
        BusinessApplyActivity a = Robolectric.buildActivity(BusinessApplyActivity.class).setup().get();
        // Each tap shows the message for the first empty field, so fields are filled one at a time
        // in the order the form checks them.
        clickAndExpectToast(a, R.id.tv_next, R.string.str_business_name_is_empty);
        type(a, R.id.et_business_name, "Corner Bakery");
        clickAndExpectToast(a, R.id.tv_next, R.string.str_classification_is_empty);

        // Name and category come through the businessInfo extra, so this second instance starts
        // with both filled and the checks move on to the address.
        BusinessVo chosen = new BusinessVo();
        chosen.setShopsName("Corner Bakery");
        chosen.setClassificationId(1);
        chosen.setClassificationName("Food");
        a = Robolectric.buildActivity(BusinessApplyActivity.class,
                new Intent().putExtra("businessInfo", chosen)).setup().get();
        clickAndExpectToast(a, R.id.tv_next, R.string.str_address_is_empty);
        ((TextView) a.findViewById(R.id.tv_address)).setText("Beijing Dongcheng District");
        clickAndExpectToast(a, R.id.tv_next, R.string.str_detail_address_is_empty);
        type(a, R.id.et_detail_address, "2 Park Lane");
        clickAndExpectToast(a, R.id.tv_next, R.string.str_name_is_empty);
        type(a, R.id.et_name, "Zhou Min");
        clickAndExpectToast(a, R.id.tv_next, R.string.str_contact_is_empty);

        BusinessApplyDetailActivity d = Robolectric.buildActivity(BusinessApplyDetailActivity.class).setup().get();
        clickAndExpectToast(d, R.id.tv_next, R.string.str_business_licence_is_empty);
        // A 14-digit licence number fails the format check while 15 digits pass; the 18 digits
        // used later pass as well.
        type(d, R.id.et_business_no, "91440300123456");
        clickAndExpectToast(d, R.id.tv_next, R.string.str_business_licence_format_is_error);
        type(d, R.id.et_business_no, "914403001234567");
        clickAndExpectToast(d, R.id.tv_next, R.string.str_business_license_photo_is_empty);
        // Photo slots are checked in order; once the front of the ID card is in, the back is asked
        // for next.
        pickPhoto(d, R.id.tv_business_licence_photo);
        clickAndExpectToast(d, R.id.tv_next, R.string.str_legal_pic1_photo_is_empty);
        pickPhoto(d, R.id.tv_legal_id_card_front);
        clickAndExpectToast(d, R.id.tv_next, R.string.str_legal_pic2_photo_is_empty);
    }

    @Test
    public void applyStepTwoUploadsPhotosAndSubmitsForReview() {
        AppTestSupport.signIn("13800000002");
        // Extras as step one would pass them: name, category, address, contact and region ids.
        Intent extras = new Intent().putExtra("shopsName", "Corner Bakery").putExtra("classificationId", 1)
                .putExtra("shopsAddress", "2 Park Lane").putExtra("shopsLinkman", "Zhou Min")
                .putExtra("shopsLinkphone", "13800000002").putExtra("province", 44).putExtra("city", 4403)
                .putExtra("area", 440303);
        BusinessApplyDetailActivity d = Robolectric.buildActivity(BusinessApplyDetailActivity.class, extras).setup().get();
        type(d, R.id.et_business_no, "914403009876543210");
        // All five photo slots are filled before submit. The await below is needed because the
        // next screen only starts after the asynchronous submit.
        for (int label : new int[]{R.id.tv_business_licence_photo, R.id.tv_legal_id_card_front, R.id.tv_legal_id_card_back,
                R.id.tv_legal_id_card_photo, R.id.tv_shop_photo}) {
            pickPhoto(d, label);
        }
        d.findViewById(R.id.tv_next).performClick();
        await(() -> shadowOf(d).peekNextStartedActivity() != null);
        Intent next = shadowOf(d).getNextStartedActivity();
        assertEquals(BusinessApplyInfoActivity.class.getName(), next.getComponent().getClassName());

        // The server record of user 2's shop has audit status 1 and uploaded paths under /files/.
        // Different paths for two slots show each photo was uploaded on its own. The user's
        // shopsStatus becomes 1.
        JsonObject shop = ShopRoutes.shopOfUser(2);
        assertEquals("1", shop.get("auditStatus").getAsString());
        assertEquals("Corner Bakery", shop.get("shopsName").getAsString());
        assertTrue(shop.get("legalPic").getAsString().contains("/files/"));
        assertTrue(!shop.get("legalPic").getAsString().equals(shop.get("legalPic1").getAsString()));
        assertEquals(1, AppTestSupport.server().store.userById(2).get("shopsStatus").getAsInt());

        // The status screen shows the submitted region ids 44, 4403 and 440303 as names.
        BusinessApplyInfoActivity info = Robolectric.buildActivity(BusinessApplyInfoActivity.class, next).setup().get();
        await(() -> text(info, R.id.tv_status).equals(info.getString(R.string.str_business_reviewing)));
        assertEquals("Guangdong Shenzhen Luohu District", text(info, R.id.tv_address));
    }

    @Test
    public void rejectedApplicationShowsOpinionAndReappliesWithTheFormFilled() {
        AppTestSupport.signIn("13800000001");
        JsonObject shop = ShopRoutes.shopOfUser(1);
        // Sets user 1's shop to audit status 0 with an opinion. finally sets it to 2 with an empty
        // opinion for the tests that follow.
        ShopRoutes.setAudit(shop, AppTestSupport.server().store, "0", "The licence photo is blurred");
        try {
            BusinessApplyInfoActivity info = Robolectric.buildActivity(BusinessApplyInfoActivity.class).setup().get();
            await(() -> text(info, R.id.tv_status).equals(info.getString(R.string.str_business_review_failed)));
            assertEquals("The licence photo is blurred", text(info, R.id.tv_status_desc));
            assertEquals(View.VISIBLE, info.findViewById(R.id.tv_next).getVisibility());

            // Reapply opens the form with the rejected data, so name, category and address come
            // back filled.
            info.findViewById(R.id.tv_next).performClick();
            Intent again = shadowOf(info).getNextStartedActivity();
            BusinessApplyActivity form = Robolectric.buildActivity(BusinessApplyActivity.class, again).setup().get();
            assertEquals("Green Tea House", text(form, R.id.et_business_name));
            assertEquals("Food", text(form, R.id.tv_classification));
            assertEquals("Guangdong Shenzhen Futian District", text(form, R.id.tv_address));
        } finally {
            ShopRoutes.setAudit(shop, AppTestSupport.server().store, "2", "");
        }
    }

    @Test
    public void editingAnApplicationWithoutStoredPhotosAsksForThem() {
        // Passes a businessInfo with a licence number and no photo paths. The licence slot still
        // shows the add label, and submit asks for that photo first.
        BusinessVo earlier = new BusinessVo();
        earlier.setLicenseNumber("914403001234567");
        BusinessApplyDetailActivity d = Robolectric.buildActivity(BusinessApplyDetailActivity.class,
                new Intent().putExtra("businessInfo", earlier)).setup().get();
        assertEquals(d.getString(R.string.str_shop_add), text(d, R.id.tv_business_licence_photo));
        clickAndExpectToast(d, R.id.tv_next, R.string.str_business_license_photo_is_empty);
    }

    @Test
    public void cameraPhotoReachesItsSlotAfterTheScreenIsRecreated() {
        // The media provider answers the camera's insert with a fixed Uri.
        Robolectric.setupContentProvider(Media.class, "media");
        ActivityController<BusinessApplyDetailActivity> c = Robolectric.buildActivity(BusinessApplyDetailActivity.class).setup();
        c.get().findViewById(R.id.tv_legal_id_card_front).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_select1).performClick();
        // The camera intent is captured before recreate and its result is delivered to the new
        // instance. The picture can land in its slot only if the slot and output target survive
        // recreation.
        Intent camera = shadowOf(c.get()).getNextStartedActivityForResult().intent;
        c.recreate();
        BusinessApplyDetailActivity d = c.get();
        shadowOf(d).receiveResult(camera, Activity.RESULT_OK, null);
        // The image view's tag holds the local file path, and the label text is cleared once a
        // photo is in.
        assertTrue(new File(d.findViewById(R.id.iv_legal_id_card_front).getTag().toString()).isFile());
        assertEquals("", text(d, R.id.tv_legal_id_card_front));
    }

    @Test
    public void realNameAuthenticationPrefillsUploadsAndSubmits() {
        AppTestSupport.signIn("13800000001");
        BusinessAuthActivity a = Robolectric.buildActivity(BusinessAuthActivity.class).setup().get();
        // Company name and licence number are filled from user 1's shop data.
        await(() -> text(a, R.id.et_company_name).equals("Green Tea House"));
        assertEquals("914403001234567890", text(a, R.id.et_business_no));
        type(a, R.id.et_real_name, "Li Ming");
        type(a, R.id.et_id_card, "110101199001011234");
        for (int[] slot : new int[][]{{R.id.tv_id_card_front_photo, R.id.iv_id_card_front_photo},
                {R.id.tv_legal_hold_id_card_photo, R.id.iv_legal_hold_id_card_photo},
                {R.id.tv_business_licence_photo, R.id.iv_business_licence_photo}}) {
            pickPhoto(a, slot[0]);
            // Waits until the slot's image view carries a tag before the next pick; submit below
            // needs all three.
            await(() -> a.findViewById(slot[1]).getTag() != null);
        }
        a.findViewById(R.id.tv_next).performClick();
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(UserAuthStatusActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // The last entry of realNames is the request just sent.
        JsonObject sent = ShopRoutes.realNames.get(ShopRoutes.realNames.size() - 1);
        assertEquals("Li Ming", sent.get("legalName").getAsString());
        assertTrue(sent.get("legalPic").getAsString().contains("/files/"));
        assertEquals("1", AppTestSupport.server().store.userById(1).getAsJsonObject("realNameAudit").get("status").getAsString());
        // Home's reload of the user's data reads it under review
        PrefsUtil.putString(a, "isRealName", "");
        // With isRealName blanked above, the wait passes only when Home's reload writes the value
        // again.
        Robolectric.buildActivity(HomeActivity.class).setup();
        await(() -> "4".equals(PrefsUtil.getString(a, "isRealName")));
    }

    @Test
    public void ownApplicationDataIsShownAndNextReopensTheForm() {
        AppTestSupport.signIn("13800000001");
        BusinessInfoActivity a = Robolectric.buildActivity(BusinessInfoActivity.class).setup().get();
        // User 1's shop data is shown. Next hands the same data to the application form as the
        // businessInfo extra.
        await(() -> text(a, R.id.tv_business_name).equals("Green Tea House"));
        assertEquals("Guangdong Shenzhen Futian District", text(a, R.id.tv_address));
        assertEquals("Food", text(a, R.id.tv_classification));
        a.findViewById(R.id.tv_next).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(BusinessApplyActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Green Tea House", ((BusinessVo) next.getSerializableExtra("businessInfo")).getShopsName());
    }

    @Test
    public void ownShopDisplayChangesThePictureThroughTheCropAndOpensProducts() {
        AppTestSupport.signIn("13800000001");
        BusinessPlayInfoActivity a = Robolectric.buildActivity(BusinessPlayInfoActivity.class).setup().get();
        await(() -> text(a, R.id.tv_business_name).equals("Green Tea House"));
        assertEquals("8 Fuhua Road", text(a, R.id.tv_bussiness_address));

        // The picture change is a chain: the album result starts a crop screen for result, and
        // that crop's result is fed back. Only then does the success toast appear and the shop's
        // facadePhoto change.
        a.findViewById(R.id.iv_business_shop_picture).performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://shoptest.album/1")));
        Intent cropIntent = shadowOf(a).getNextStartedActivityForResult().intent;
        // The crop intent carries scale 53, the same value the failing-crop test passes by hand.
        assertEquals(53, cropIntent.getIntExtra("scale", 0));
        PhotoCropActivity crop = Robolectric.buildActivity(PhotoCropActivity.class, cropIntent).setup().get();
        // Saving needs the clip layout to hold its decoded bitmap, which is read through a private
        // field.
        await(() -> ReflectionHelpers.getField(crop.findViewById(R.id.id_clipImageLayout), "bitmap") != null);
        crop.findViewById(R.id.tv_right).performClick();
        await(crop::isFinishing);
        shadowOf(a).receiveResult(cropIntent, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
        await(() -> a.getString(R.string.str_modify_shop_picture_success).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ShopRoutes.shopById(1).get("facadePhoto").getAsString().contains("/files/"));

        a.findViewById(R.id.rly_business_display_product_list).performClick();
        Intent products = shadowOf(a).getNextStartedActivity();
        assertEquals(BusinessProductListActivity.class.getName(), products.getComponent().getClassName());
        // The product list opens for shop 1, the signed-in user's shop.
        assertEquals(1, products.getIntExtra("shopsId", 0));
    }

    @Test
    public void ownShopDisplayHidesTheLoadingWhenALookupFails() {
        // Three failures must each leave the loading dialog hidden: user 2 has no shop
        // application, the server cannot be reached, and the lookup route throws an ApiError.
        AppTestSupport.signIn("13800000002");
        shopDisplayFailsWith("no shop application");

        AppTestSupport.signIn("13800000001");
        // The unreachable port makes the lookup fail with the app's server-error text; finally
        // runs server() again for the steps after.
        System.setProperty("exsd.server", "http://127.0.0.1:1");
        try {
            shopDisplayFailsWith(RuntimeEnvironment.getApplication().getString(R.string.str_server_error));
        } finally {
            AppTestSupport.server();
        }

        // The private routes map is read by reflection. The examineUnion handler is swapped for
        // one that throws ApiError 20001, and the old handler is put back in finally so other
        // tests get normal replies.
        Map<String, Route> routes = ReflectionHelpers.getField(AppTestSupport.server(), "routes");
        Route byId = routes.get("/shop-web/shop/examineUnion");
        routes.put("/shop-web/shop/examineUnion", call -> {
            throw new ApiError("20001", "no such shop");
        });
        try {
            shopDisplayFailsWith("no such shop");
        } finally {
            routes.put("/shop-web/shop/examineUnion", byId);
        }
    }

    @Test
    public void cropThatCannotBeSavedSaysSoAndStays() throws Exception {
        // Opens the crop screen directly with the test picture path, type 0 and scale 53.
        Intent intent = new Intent().putExtra("bitmap", picture.getPath()).putExtra("type", "0").putExtra("scale", 53);
        PhotoCropActivity crop = Robolectric.buildActivity(PhotoCropActivity.class, intent).setup().get();
        await(() -> ReflectionHelpers.getField(crop.findViewById(R.id.id_clipImageLayout), "bitmap") != null);
        // Moves the temp directory aside and creates a plain file at its path, so writing the crop
        // into that directory fails. Both steps must succeed or the assert stops the test before
        // the save.
        File temp = new File(AppStorage.getTempDir());
        File blocker = new File(temp.getPath());
        assertTrue(temp.renameTo(new File(temp.getPath() + System.nanoTime())) && blocker.createNewFile());
        try {
            crop.findViewById(R.id.tv_right).performClick();
            await(() -> crop.getString(R.string.str_save_failure).equals(AppTestSupport.toast()));
            assertFalse(((Dialog) ReflectionHelpers.getField(crop, "loadingDialog")).isShowing());
            // The failed save shows str_save_failure, hides the loading dialog and keeps the
            // screen open.
            assertFalse(crop.isFinishing());
        } finally {
            // Removes the blocking file so the temp path is free again.
            blocker.delete();
        }
    }
}
