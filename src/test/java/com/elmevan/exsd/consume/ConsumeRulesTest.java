/*
 * Tests two consume-side rules through the app itself under Robolectric. The first maps a record's
 * numeric status, together with whether it has a transfer voucher, to its status text. The other
 * two drive the check-in form. The form tests start the local server and sign in before building
 * the activity, then type values into its fields and read the toast or message dialog that a click
 * produces. Form state carries over from one step to the next, so the later steps depend on the
 * values that the earlier ones left behind.
 */
package com.elmevan.exsd.consume;

import static com.elmevan.exsd.AppTestSupport.dialogShowing;
import static com.elmevan.exsd.AppTestSupport.server;
import static com.elmevan.exsd.AppTestSupport.signIn;
import static com.elmevan.exsd.AppTestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import com.elmevan.exsd.R;
import com.elmevan.exsd.consume.activity.ConsumeCheckinActivity;
import com.elmevan.exsd.consume.util.ConsumeStatusText;
import com.elmevan.exsd.consume.vo.ConsumeVo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConsumeRulesTest {

    @Test
    public void statusTextFollowsStatusAndVoucher() {
        Context c = RuntimeEnvironment.getApplication();
        // The array is indexed by status code: entry s is the expected text for status "s". For
        // example, status "7" expects the same first-review-failure text as status "3".
        int[] texts = {R.string.str_unupload_consume_certificate, R.string.str_first_certificate_reviewing,
                R.string.str_withdrawed, R.string.str_first_certificate_review_failure,
                R.string.str_unupload_remit_certificate, R.string.str_last_certificate_reviewing,
                R.string.str_remit_certificate_reviewing_success, R.string.str_first_certificate_review_failure};
        // One record is reused, so the voucher set below stays on it for every later assertion.
        ConsumeVo vo = new ConsumeVo();
        for (int s = 0; s < texts.length; s++) {
            vo.setStatus(String.valueOf(s));
            assertEquals(c.getString(texts[s]), ConsumeStatusText.describeStatus(c, vo));
        }
        // When the loop ends the status is still "7", so this checks status 7 with a voucher,
        // which turns into the remit-failure text.
        vo.setTransferVoucher("http://host/v.png");
        assertEquals(c.getString(R.string.str_remit_certificate_review_failure), ConsumeStatusText.describeStatus(c, vo));
        // Status 3 with a voucher also gives the remit-failure text, in place of the first-review
        // failure it gave without one.
        vo.setStatus("3");
        assertEquals(c.getString(R.string.str_remit_certificate_review_failure), ConsumeStatusText.describeStatus(c, vo));
        // Status 8 lies past the mapped range, and describeStatus answers null for it.
        vo.setStatus("8");
        assertNull(ConsumeStatusText.describeStatus(c, vo));
    }

    @Test
    public void checkInFormChecksEachFieldAndTheMember() {
        // The server has to be running and a user signed in before the activity is set up, because
        // the member check talks to it.
        server();
        signIn("13800000001");
        ConsumeCheckinActivity a = Robolectric.buildActivity(ConsumeCheckinActivity.class).setup().get();
        // Each row holds member ID, phone, product name, total and the expected toast. A blank
        // product name, a zero total and a very large total each fail on their own, and the last
        // two give the same message.
        String[][] cases = {
                {"", "13800000002", "Tea", "10", a.getString(R.string.str_consume_user_id_is_empty)},
                {"10002", "", "Tea", "10", a.getString(R.string.str_consume_phone_is_empty)},
                {"10002", "12345", "Tea", "10", a.getString(R.string.str_consume_phone_format_error)},
                {"10002", "13800000002", " ", "10", a.getString(R.string.str_product_name_is_empty)},
                {"10002", "13800000002", "Tea", "0", a.getString(R.string.str_total_is_empty)},
                {"10002", "13800000002", "Tea", "20000000000", a.getString(R.string.str_total_is_empty)},
        };
        for (String[] k : cases) {
            ((EditText) a.findViewById(R.id.et_user_id)).setText(k[0]);
            ((EditText) a.findViewById(R.id.et_consume_phone)).setText(k[1]);
            ((EditText) a.findViewById(R.id.et_product_name)).setText(k[2]);
            ((EditText) a.findViewById(R.id.et_total)).setText(k[3]);
            a.findViewById(R.id.tv_next).performClick();
            // The assertion message joins the four inputs, so a failing row can be told apart from
            // the others.
            assertEquals(k[0] + "/" + k[1] + "/" + k[2] + "/" + k[3], k[4], ShadowToast.getTextOfLatestToast());
        }
        // a member whose phone differs from the typed one: the ID error dialog, no declaration
        ((EditText) a.findViewById(R.id.et_total)).setText("10");
        ((EditText) a.findViewById(R.id.et_consume_phone)).setText("13800000009");
        a.findViewById(R.id.tv_user_id).performClick();
        Dialog d = dialogShowing(R.id.tv_msg_content);
        assertEquals(a.getString(R.string.str_id_error_tips), ((TextView) d.findViewById(R.id.tv_msg_content)).getText().toString());
    }

    @Test
    public void checkInChecksTheMemberAgainWhenThePhoneChangesAfterACheck() {
        server();
        signIn("13800000001");
        ConsumeCheckinActivity a = Robolectric.buildActivity(ConsumeCheckinActivity.class).setup().get();
        type(a, R.id.et_user_id, "10002");
        type(a, R.id.et_consume_phone, "13800000002");
        type(a, R.id.et_product_name, "Tea");
        type(a, R.id.et_total, "10");
        a.findViewById(R.id.tv_user_id).performClick();
        // The first check passes, and confirming its dialog records the member as checked before
        // the phone is edited.
        dialogShowing(R.id.btn_msg_confirm).findViewById(R.id.btn_msg_confirm).performClick();
        type(a, R.id.et_consume_phone, "13800000009");
        // Pressing next after the phone edit has to run the member check again rather than reuse
        // the earlier pass.
        a.findViewById(R.id.tv_next).performClick();
        Dialog d = dialogShowing(R.id.tv_msg_content);
        assertEquals(a.getString(R.string.str_id_error_tips), ((TextView) d.findViewById(R.id.tv_msg_content)).getText().toString());
        // The screen stays open, which shows that the declaration did not go through.
        assertFalse(a.isFinishing());
    }
}
