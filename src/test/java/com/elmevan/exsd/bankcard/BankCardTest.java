/*
 * Exercises the bank card screens against the shared StubServer: listing, editing, deleting and
 * adding cards, saving money through the default card, and BankCardValidator. Each test signs in a
 * seeded user through AppTestSupport.signIn, builds screens from the intents the previous screen
 * started and waits for HTTP answers with await. Rows are located by the last digits of the card
 * number through row. Their views are built fresh from the adapter and clicked directly.
 */
package com.elmevan.exsd.bankcard;

import static com.elmevan.exsd.AppTestSupport.await;
import static com.elmevan.exsd.AppTestSupport.next;
import static com.elmevan.exsd.AppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.elmevan.exsd.AppTestSupport;
import com.elmevan.exsd.R;
import com.elmevan.exsd.bankcard.activity.BankAddActivity;
import com.elmevan.exsd.bankcard.activity.BankCardsActivity;
import com.elmevan.exsd.bankcard.activity.BankModifyActivity;
import com.elmevan.exsd.bankcard.activity.BankSaveActivity;
import com.elmevan.exsd.bankcard.vo.BankCardVo;
import com.elmevan.exsd.common.util.PrefsUtil;
import com.elmevan.exsd.my.activity.presenter.BankCardValidator;
import com.google.gson.JsonObject;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The card test runs before the saving test, which deletes the merchant's cards. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BankCardTest {

    /**
     * The Robolectric application, used for prefs, strings and the validator.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void cardIsEditedDeletedAndAdded() {
        // The merchant seeded with phone 13800000001 owns the cards ending in 2222 and 4556.
        AppTestSupport.signIn("13800000001");
        BankCardsActivity cards = Robolectric.buildActivity(BankCardsActivity.class).setup().get();
        ListView list = cards.findViewById(R.id.listView);
        // The list fills only after the card request answers, so the wait is on the row itself.
        await(() -> row(list, "4556") >= 0);

        // the card that failed review opens for editing; the address comes back in its three parts
        list.getAdapter().getView(row(list, "4556"), null, list).findViewById(R.id.rly_content).performClick();
        Intent edit = next(cards, BankModifyActivity.class);
        BankModifyActivity modify = Robolectric.buildActivity(BankModifyActivity.class, edit).setup().get();
        // The fields fill once the card detail answers; the branch reading Gulou marks that.
        await(() -> "Gulou".equals(text(modify, R.id.et_branch_name)));
        assertEquals("Jiangsu", text(modify, R.id.et_province));
        assertEquals("Nanjing", text(modify, R.id.et_city));
        assertEquals("Agricultural", text(modify, R.id.et_bank_type));
        ((TextView) modify.findViewById(R.id.et_branch_name)).setText("Xuanwu");
        modify.findViewById(R.id.tv_next).performClick();
        // The screen finishes once the server has accepted the edit.
        await(modify::isFinishing);
        // A second screen built from the same intent loads the card again, so seeing Xuanwu shows
        // the server kept the new branch while the other parts stayed.
        BankModifyActivity again = Robolectric.buildActivity(BankModifyActivity.class, edit).setup().get();
        await(() -> "Xuanwu".equals(text(again, R.id.et_branch_name)));
        assertEquals("Nanjing", text(again, R.id.et_city));
        assertEquals("Jiangsu", text(again, R.id.et_province));
        assertEquals("Agricultural", text(again, R.id.et_bank_type));

        // deleting asks first
        list.getAdapter().getView(row(list, "4556"), null, list).findViewById(R.id.tv_del).performClick();
        // The confirm dialog must be accepted before the card is deleted.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_msg_confirm).performClick();
        await(() -> row(list, "4556") < 0);

        // a member with no card adds one from the list's footer; it waits for review
        AppTestSupport.signIn("13800000002");
        // The member's real-name state and name are written to prefs before the list opens.
        PrefsUtil.putString(context, "isRealName", "2");
        PrefsUtil.putString(context, "realName", "Demo Member");
        ActivityController<BankCardsActivity> memberCards = Robolectric.buildActivity(BankCardsActivity.class).setup();
        ListView memberList = memberCards.get().findViewById(R.id.listView);
        // With no cards the list carries one footer, which the adapter counts as its last
        // position.
        await(() -> memberList.getFooterViewsCount() == 1);
        int footer = memberList.getAdapter().getCount() - 1;
        memberList.getAdapter().getView(footer, null, memberList).findViewById(R.id.rly_add).performClick();
        BankAddActivity add = Robolectric.buildActivity(BankAddActivity.class, next(memberCards.get(), BankAddActivity.class)).setup().get();
        ((TextView) add.findViewById(R.id.et_bank_card_no)).setText("6225880099887766");
        ((TextView) add.findViewById(R.id.et_bank_type)).setText("Merchants");
        ((TextView) add.findViewById(R.id.et_city)).setText("Hangzhou");
        ((TextView) add.findViewById(R.id.et_branch_name)).setText("Xihu");
        add.findViewById(R.id.tv_next).performClick();
        await(add::isFinishing);
        // Pausing and resuming reloads the list, which then includes the new card.
        memberCards.pause().resume();
        await(() -> row(memberList, "7766") >= 0);
        BankCardVo card = (BankCardVo) memberList.getAdapter().getItem(row(memberList, "7766"));
        // The server names the bank from the typed bank type, and the new card's status reads
        // Under review.
        assertEquals("China Merchants Bank", card.getBanks());
        assertEquals("Hangzhou", card.getCity());
        assertEquals("Xihu", card.getBranch());
        assertEquals("Under review", ((TextView) memberList.getAdapter().getView(row(memberList, "7766"), null, memberList)
                .findViewById(R.id.tv_status)).getText().toString());
    }

    @Test
    public void savingToBankUsesTheDefaultCardUntilItIsDeleted() {
        AppTestSupport.signIn("13800000001");
        JsonObject user = AppTestSupport.server().store.userById(1);
        // The seeded balance is remembered and restored in finally, because the store is shared
        // with later tests.
        String before = user.get("overMoney").getAsString();
        try {
            ActivityController<BankSaveActivity> controller = Robolectric.buildActivity(BankSaveActivity.class).setup();
            BankSaveActivity save = controller.get();
            // Waits until the view for the default card has been added.
            await(() -> save.findViewById(R.id.tv_card_no) != null);
            // Only the last four digits of the default card are shown.
            assertEquals("**** **** **** 2222", text(save, R.id.tv_card_no));
            ((TextView) save.findViewById(R.id.et_save_money)).setText("200");
            save.findViewById(R.id.tv_next).performClick();
            Dialog confirm = ShadowDialog.getLatestDialog();
            confirm.findViewById(R.id.btn_msg_confirm).performClick();
            // Waits for a second dialog, other than the confirm one, that also has a confirm
            // button: the outcome of the save.
            await(() -> ShadowDialog.getLatestDialog() != confirm && ShadowDialog.getLatestDialog().isShowing()
                    && ShadowDialog.getLatestDialog().findViewById(R.id.btn_msg_confirm) != null);
            // "save again" shows the balance less the amount, as the server now holds it
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_msg_confirm).performClick();
            // The expected balance is the old one less 200, with two decimals in US format; for
            // example, 1000 becomes 800.00.
            String after = String.format(java.util.Locale.US, "%.2f", Double.parseDouble(before) - 200);
            assertEquals(after, user.get("overMoney").getAsString());
            assertEquals(Double.parseDouble(after), Double.parseDouble(text(save, R.id.tv_current_account_balance)), 0.001);

            // the cards are deleted from the card list; back here the deleted default is no longer offered
            save.findViewById(R.id.rly_default_bank_card).performClick();
            BankCardsActivity cards = Robolectric.buildActivity(BankCardsActivity.class, next(save, BankCardsActivity.class)).setup().get();
            ListView list = cards.findViewById(R.id.listView);
            await(() -> row(list, "2222") >= 0);
            // 4556 may already be gone after the card test, hence the check before deleting.
            for (String card : new String[]{"2222", "4556"}) {
                if (row(list, card) >= 0) {
                    list.getAdapter().getView(row(list, card), null, list).findViewById(R.id.tv_del).performClick();
                    ShadowDialog.getLatestDialog().findViewById(R.id.btn_msg_confirm).performClick();
                    await(() -> row(list, card) < 0);
                }
            }
            // Resuming reloads the save screen, which with no cards left shows the add-card view.
            controller.pause().resume();
            await(() -> save.findViewById(R.id.rly_add) != null);
            ((TextView) save.findViewById(R.id.et_save_money)).setText("100");
            save.findViewById(R.id.tv_next).performClick();
            // Saving with no card only shows a toast asking for one to be added.
            assertEquals(context.getString(R.string.str_add_save_bank_card), ShadowToast.getTextOfLatestToast());
        } finally {
            user.addProperty("overMoney", before);
        }
    }

    @Test
    public void validatorNeedsNameCardCityBranchAndAValidMobile() {
        BankCardValidator validator = new BankCardValidator(context);
        // Columns: account name, card number, bank, city, branch, mobile, expected string
        // resource; each row blanks or breaks one field.
        String[][] cases = {
                {"", "6222", "Bank", "City", "Branch", "13800000001", "str_bank_account_name_is_empty"},
                {"Li", "", "Bank", "City", "Branch", "13800000001", "str_card_no_is_empty"},
                {"Li", "6222", "Bank", "", "Branch", "13800000001", "str_banks_city_is_empty"},
                {"Li", "6222", "Bank", "City", "", "13800000001", "str_branch_is_empty"},
                {"Li", "6222", "Bank", "City", "Branch", "", "str_mobile_is_empty"},
                {"Li", "6222", "Bank", "City", "Branch", "12345", "str_mobile_format_error"},
        };
        for (String[] c : cases) {
            // Every row must fail and show the named string as a toast.
            assertFalse(c[6], validator.validateBankCard(c[0], c[1], c[2], c[3], c[4], c[5]));
            int id = context.getResources().getIdentifier(c[6], "string", context.getPackageName());
            assertEquals(context.getString(id), ShadowToast.getTextOfLatestToast());
        }
        // the bank name (and the province, which is not passed) may be empty
        assertTrue(validator.validateBankCard("Li", "6222", "", "City", "Branch", "13800000001"));
    }

    /** The list position of the card whose number ends so, or -1. */
    private static int row(ListView list, String cardNoEnd) {
        // Walks every adapter position, footers included; the instanceof check skips items that
        // are not cards.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof BankCardVo && ((BankCardVo) item).getCardNo().endsWith(cardNoEnd)) {
                return i;
            }
        }
        return -1;
    }
}
