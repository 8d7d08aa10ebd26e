/*
 * Walks each consumption-declaration job through its real activities under Robolectric. setUp
 * prepares the server and signs in the first account; tests that need the member account sign in
 * again. A test starts a screen, waits for a list row by product name, taps it, then takes the
 * Intent that screen launched via next() and starts that activity with start(). Screens load
 * asynchronously, so every view read is preceded by await. The assertions depend on the server's
 * fixed data: products such as Bicycle, Dinner, Lunch, Coat, Tea set and Books, ids such as 104,
 * and order numbers such as D1765000101.
 */
package com.elmevan.exsd.consume;

import static com.elmevan.exsd.AppTestSupport.await;
import static com.elmevan.exsd.AppTestSupport.dialogShowing;
import static com.elmevan.exsd.AppTestSupport.next;
import static com.elmevan.exsd.AppTestSupport.pickPhoto;
import static com.elmevan.exsd.AppTestSupport.server;
import static com.elmevan.exsd.AppTestSupport.signIn;
import static com.elmevan.exsd.AppTestSupport.start;
import static com.elmevan.exsd.AppTestSupport.str;
import static com.elmevan.exsd.AppTestSupport.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.elmevan.exsd.AppTestSupport;
import com.elmevan.exsd.R;
import com.elmevan.exsd.consume.activity.ConsumeCheckinActivity;
import com.elmevan.exsd.consume.activity.ConsumeFormsActivity;
import com.elmevan.exsd.consume.activity.ConsumeRecordDetailActivity;
import com.elmevan.exsd.consume.activity.ConsumeRecordsActivity;
import com.elmevan.exsd.consume.activity.ConsumeRemitReviewDetailActivity;
import com.elmevan.exsd.consume.activity.ConsumeReviewDetailActivity;
import com.elmevan.exsd.consume.activity.ConsumeReviewedActivity;
import com.elmevan.exsd.consume.activity.ConsumeReviewedDetailActivity;
import com.elmevan.exsd.consume.activity.ConsumeRevokeActivity;
import com.elmevan.exsd.consume.activity.ConsumeRevokeDetailActivity;
import com.elmevan.exsd.consume.activity.ConsumeUploadConsumeCerActivity;
import com.elmevan.exsd.consume.activity.ConsumeUploadRemitCerActivity;
import com.elmevan.exsd.consume.vo.ConsumeVo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;


/** The consumption-declaration jobs, each through the app's screens against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ConsumeJobsTest {

    /**
     * Runs before every test, so each test begins signed in as 13800000001 with server() already
     * called.
     */
    @Before
    public void setUp() {
        server();
        signIn("13800000001");
    }

    /**
     * Reads a TextView's text by id; the View overload reads from a row view built by row().
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Waits for the list to show a row with this product name and returns the row's view. */
    static View row(Activity a, String product) {
        ListView list = (ListView) a.findViewById(R.id.swipe_target);
        // A one-element array, because the lambda cannot assign a local. If several rows match,
        // the last one wins.
        int[] at = {-1};
        await(() -> {
            ListAdapter ad = list.getAdapter();
            // Rescans the whole adapter on every poll, so rows that arrive after a later page or
            // refresh are found too.
            for (int i = 0; i < ad.getCount(); i++) {
                if (product.equals(((ConsumeVo) ad.getItem(i)).getCommodityName())) at[0] = i;
            }
            return at[0] >= 0;
        });
        // Asks the adapter for a fresh row view (null convertView) that is not attached to the
        // list. Its position is stored as a tag under the swipe_target id so clickRow can recover
        // it.
        View v = list.getAdapter().getView(at[0], null, list);
        v.setTag(R.id.swipe_target, at[0]);
        return v;
    }

    static void clickRow(Activity a, View row) {
        ListView list = (ListView) a.findViewById(R.id.swipe_target);
        // Only rows built by row() carry this tag; any other view has none, and unboxing it throws
        // NullPointerException.
        int pos = (Integer) row.getTag(R.id.swipe_target);
        // Fires the list's item-click listener with the stored position and id 0, which is how the
        // screen opens a detail activity for next() to catch.
        list.performItemClick(row, pos, 0);
    }

    /** Taps the certificate action of the forms row with this product and starts the screen it opens. */
    static <T extends Activity> T openFromFormsRow(String product, Class<T> type) {
        // Starts a fresh forms screen on every call, so the row reflects the server's current
        // state.
        ConsumeFormsActivity forms = start(ConsumeFormsActivity.class, null);
        row(forms, product).findViewById(R.id.tv_consume_certificate).performClick();
        // next returns the Intent the forms screen launched for type, and start builds that
        // activity from it.
        return start(type, next(forms, type));
    }

    /** Picks the photo, submits, and starts the review screen the upload screen opens as it closes. */
    static <T extends Activity> T submitWithPhoto(Activity up, int pickId, int imageId, Class<T> review) throws Exception {
        pickPhoto(up, pickId, up.findViewById(imageId));
        up.findViewById(R.id.tv_next).performClick();
        // The upload screen finishes only after the submit goes through; only then has it launched
        // the review screen that next() reads.
        await(() -> up.isFinishing());
        return start(review, next(up, review));
    }

    @Test
    public void checkInFilesADeclarationThatTheFormsListShows() {
        ConsumeCheckinActivity a = start(ConsumeCheckinActivity.class, null);
        ((EditText) a.findViewById(R.id.et_user_id)).setText("10002");
        ((EditText) a.findViewById(R.id.et_consume_phone)).setText("13800000002");
        ((EditText) a.findViewById(R.id.et_product_name)).setText("Green tea");
        ((EditText) a.findViewById(R.id.et_total)).setText("99.5");
        a.findViewById(R.id.tv_next).performClick();

        // Filing shows the success message in a dialog. Confirming closes the check-in screen and
        // opens the certificate upload with the new ConsumeVo, whose id the server assigned.
        Dialog d = dialogShowing(R.id.tv_msg_content);
        assertEquals(a.getString(R.string.str_check_success), ((TextView) d.findViewById(R.id.tv_msg_content)).getText().toString());
        d.findViewById(R.id.btn_msg_confirm).performClick();
        await(() -> a.isFinishing());
        ConsumeVo filed = (ConsumeVo) next(a, ConsumeUploadConsumeCerActivity.class).getSerializableExtra("consume");
        assertTrue(filed.getId() > 0);

        View r = row(start(ConsumeFormsActivity.class, null), "Green tea");
        // The user id entered as "10002" is shown in the forms row as "M10002". A fresh
        // declaration keeps its withdraw action visible.
        assertEquals("M10002", text(r, R.id.tv_user_id));
        assertEquals(View.VISIBLE, r.findViewById(R.id.tv_withdraw).getVisibility());
    }

    @Test
    public void formsRowsActByStatusAndWithdrawReachesTheServer() {
        ConsumeFormsActivity forms = start(ConsumeFormsActivity.class, null);
        View remit = row(forms, "Bicycle");
        // A row waiting for remittance offers the remit-certificate action and hides withdraw as
        // INVISIBLE, not GONE.
        assertEquals(forms.getString(R.string.str_remit_certificate), text(remit, R.id.tv_consume_certificate));
        assertEquals(View.INVISIBLE, remit.findViewById(R.id.tv_withdraw).getVisibility());
        assertEquals(forms.getString(R.string.str_last_certificate_reviewing), text(row(forms, "Dinner"), R.id.tv_status));
        // The activity a row click opens depends on the row's status: Lunch opens the consumption
        // review detail and Coat the remit review detail.
        clickRow(forms, row(forms, "Lunch"));
        next(forms, ConsumeReviewDetailActivity.class);
        clickRow(forms, row(forms, "Coat"));
        next(forms, ConsumeRemitReviewDetailActivity.class);

        row(forms, "Tea set").findViewById(R.id.tv_withdraw).performClick();
        Intent open = next(forms, ConsumeRevokeActivity.class);
        ConsumeRevokeActivity revoke = start(ConsumeRevokeActivity.class, open);
        assertEquals("D1765000101", text(revoke, R.id.tv_order_no));
        revoke.findViewById(R.id.tv_next).performClick();
        // In this confirmation dialog it is btn_msg_cancel that goes ahead with the withdrawal.
        // The revoke screen then finishes with RESULT_OK.
        dialogShowing(R.id.btn_msg_cancel).findViewById(R.id.btn_msg_cancel).performClick();
        await(() -> revoke.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(revoke).getResultCode());

        // A new forms screen fetches again, so the withdrawn status shown here comes from the
        // server, not from the old list.
        ConsumeFormsActivity again = start(ConsumeFormsActivity.class, null);
        View withdrawn = row(again, "Tea set");
        assertEquals(again.getString(R.string.str_withdrawed), text(withdrawn, R.id.tv_status));
        clickRow(again, withdrawn);
        ConsumeRevokeDetailActivity detail = start(ConsumeRevokeDetailActivity.class, next(again, ConsumeRevokeDetailActivity.class));
        assertEquals(again.getString(R.string.str_withdrawed_tips), text(detail, R.id.tv_status));
    }

    @Test
    public void consumptionCertificateUploadGoesUnderReview() throws Exception {
        ConsumeUploadConsumeCerActivity up = openFromFormsRow("Desk lamp", ConsumeUploadConsumeCerActivity.class);
        ConsumeReviewDetailActivity review = submitWithPhoto(up, R.id.tv_colour_consume_proof,
                R.id.iv_colour_consume_proof, ConsumeReviewDetailActivity.class);
        // The review screen loads the declaration itself; the test waits until its order number
        // has arrived before checking the status texts.
        await(() -> "D1765000110".equals(text(review, R.id.tv_order_no)));
        assertEquals(review.getString(R.string.str_business_reviewing), text(review, R.id.tv_status));
        assertEquals(review.getString(R.string.str_consume_certificate_reviewing_tips), text(review, R.id.tv_status_desc));
        // After the upload, the same declaration's forms row moves to the
        // first-certificate-reviewing status.
        assertEquals(review.getString(R.string.str_first_certificate_reviewing),
                text(row(start(ConsumeFormsActivity.class, null), "Desk lamp"), R.id.tv_status));
    }

    @Test
    public void remitCertificateUploadGoesUnderReview() throws Exception {
        ConsumeUploadRemitCerActivity up = openFromFormsRow("Bicycle", ConsumeUploadRemitCerActivity.class);
        // The expected remittance, 90.00, is shown through the str_format_yuan format.
        assertEquals(String.format(up.getString(R.string.str_format_yuan), "90.00"), text(up, R.id.tv_rangli_money));
        ((EditText) up.findViewById(R.id.et_transferred_person)).setText("Demo Merchant");
        ((EditText) up.findViewById(R.id.et_transferred_money)).setText("89");
        // With 89 entered against an expected 90, submitting shows the
        // str_transferred_money_is_empty toast and does not go on. Entering 90 lets the submit
        // proceed.
        up.findViewById(R.id.tv_next).performClick();
        assertEquals(up.getString(R.string.str_transferred_money_is_empty), ShadowToast.getTextOfLatestToast());
        ((EditText) up.findViewById(R.id.et_transferred_money)).setText("90");
        ConsumeRemitReviewDetailActivity review = submitWithPhoto(up, R.id.tv_rangli_certificate,
                R.id.iv_rangli_certificate, ConsumeRemitReviewDetailActivity.class);
        await(() -> "Demo Merchant".equals(text(review, R.id.tv_transferred_person)));
        assertEquals(review.getString(R.string.str_remit_certificate_reviewing_tips), text(review, R.id.tv_status_desc));
    }

    @Test
    public void failedReviewOffersResubmitOfTheCertificate() {
        // Only the id 104 is passed; the review screen fetches the declaration, and that one's
        // review failed with the reason shown in tv_status_desc.
        Intent open = new Intent().putExtra("id", 104);
        ConsumeReviewDetailActivity review = start(ConsumeReviewDetailActivity.class, open);
        await(() -> "The certificate photo cannot be read".equals(text(review, R.id.tv_status_desc)));
        assertEquals(review.getString(R.string.str_resubmit), text(review, R.id.tv_next));
        review.findViewById(R.id.tv_next).performClick();
        Intent up = next(review, ConsumeUploadConsumeCerActivity.class);
        // The resubmit flag is passed as the string "2", together with the same declaration, so
        // the upload screen files against id 104.
        assertEquals("2", up.getStringExtra("resubmit"));
        assertEquals(104, ((ConsumeVo) up.getSerializableExtra("consume")).getId());
    }

    @Test
    public void reviewedListShowsApprovedDeclarationsAndTheirDetail() {
        ConsumeReviewedActivity list = start(ConsumeReviewedActivity.class, null);
        View books = row(list, "Books");
        // Books is the only approved declaration, so the reviewed list holds exactly one row.
        assertEquals(1, ((ListView) list.findViewById(R.id.swipe_target)).getAdapter().getCount());
        clickRow(list, books);
        ConsumeReviewedDetailActivity detail = start(ConsumeReviewedDetailActivity.class,
                next(list, ConsumeReviewedDetailActivity.class));
        assertEquals("Books", text(detail, R.id.tv_commodity_name));
        assertTrue(text(detail, R.id.tv_should_rangli_money).contains("6"));
    }

    @Test
    public void memberSeesOwnRecordsAndOpensOne() {
        // The member account sees its own records list, where the Books record has passed business
        // review.
        signIn("13800000002");
        ConsumeRecordsActivity list = start(ConsumeRecordsActivity.class, null);
        clickRow(list, row(list, "Books"));
        ConsumeRecordDetailActivity detail = start(ConsumeRecordDetailActivity.class,
                next(list, ConsumeRecordDetailActivity.class));
        assertEquals(detail.getString(R.string.str_business_review_passed), text(detail, R.id.tv_status));
        assertEquals("Books", text(detail, R.id.tv_commodity_name));
    }

    @Test
    public void aRefreshThatFindsNoRowsEmptiesTheList() {
        signIn("13800000002");
        ConsumeRecordsActivity records = start(ConsumeRecordsActivity.class, null);
        ListView list = (ListView) records.findViewById(R.id.swipe_target);
        row(records, "Books");
        // another account on the device: the refresh answers an empty first page
        signIn("13800000001");
        ((SwipeToLoadLayout) records.findViewById(R.id.swipe_to_loadlayout)).setRefreshing(true);
        await(() -> str(R.string.str_load_no_data).equals(text(records, R.id.tv_load_status)));
        // The rows shown before the refresh are removed, not kept, when the new first page is
        // empty.
        assertEquals(0, list.getCount());
    }

    @Test
    public void resubmitScreensOpenWithoutAStoredCertificate() {
        // A declaration with an id and a remittance amount but no stored certificate, opened as a
        // resubmit.
        ConsumeVo vo = new ConsumeVo();
        vo.setId(1);
        vo.setRangliMoney("5.00");
        Intent consume = new Intent().putExtra("consume", vo).putExtra("resubmit", "2");
        ConsumeUploadConsumeCerActivity up = start(ConsumeUploadConsumeCerActivity.class, consume);
        up.findViewById(R.id.tv_next).performClick();
        // With no stored certificate and no photo picked, submitting stops at the missing-proof
        // toast.
        assertEquals(str(R.string.str_consume_proof_is_empty), toast());
        ConsumeUploadRemitCerActivity remit = start(ConsumeUploadRemitCerActivity.class, consume);
        // The remit screen shows the add-photo label where an existing certificate would otherwise
        // appear.
        assertEquals(str(R.string.str_consume_add_photo), text(remit, R.id.tv_rangli_certificate));
    }

    /** The camera's MediaStore entry: inserted for the camera to write into, it answers the photo's path. */
    public static class Camera extends AppTestSupport.Album {
        /**
         * Returns the insert uri with "1" appended, so the entry handed to the camera has a fixed
         * id.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return Uri.withAppendedPath(uri, "1"); }
    }

    @Test
    public void aCameraPhotoReachesTheUploadScreenRecreatedMeanwhile() throws Exception {
        File photo = File.createTempFile("photo", ".png");
        Files.write(photo.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        // Album.path is static, so the value set here stays in place after this test.
        AppTestSupport.Album.path = photo.getPath();
        // Registers Camera under the MediaStore authority, so the app's MediaStore calls during
        // this test reach it.
        Robolectric.setupContentProvider(Camera.class, MediaStore.AUTHORITY);
        ConsumeVo vo = new ConsumeVo();
        vo.setId(1);
        Intent intent = new Intent().putExtra("consume", vo);
        // Each pair (pick control, image view) lines up by index with the activity class in types.
        int[][] screens = {{R.id.tv_colour_consume_proof, R.id.iv_colour_consume_proof},
                {R.id.tv_rangli_certificate, R.id.iv_rangli_certificate}};
        Class<?>[] types = {ConsumeUploadConsumeCerActivity.class, ConsumeUploadRemitCerActivity.class};
        for (int k = 0; k < types.length; k++) {
            ActivityController<? extends Activity> c = Robolectric.buildActivity(types[k].asSubclass(Activity.class), intent).setup();
            c.get().findViewById(screens[k][0]).performClick();
            // Choosing tv_select1 in the picker dialog starts the camera flow through the inserted
            // MediaStore entry.
            dialogShowing(R.id.tv_select1).findViewById(R.id.tv_select1).performClick();
            // Recreating the activity before the result arrives means the new instance must still
            // know where the camera wrote the photo.
            c.recreate();
            // Delivers request code 1 with RESULT_OK and no data Intent, as a camera does, so the
            // screen has to rely on the location it kept.
            shadowOf(c.get()).callOnActivityResult(1, Activity.RESULT_OK, null);
            // Looked up on the recreated instance, because c.get() now returns a new activity.
            View image = c.get().findViewById(screens[k][1]);
            // The image view's tag holds the picked photo's path, which must point to an existing
            // file.
            await(() -> image.getTag() != null && new File(image.getTag().toString()).isFile());
        }
    }
}
