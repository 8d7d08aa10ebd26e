package com.elmevan.exsd.my;

import android.widget.TextView;

import com.elmevan.exsd.AppTestSupport;
import com.elmevan.exsd.R;
import com.elmevan.exsd.upgradevip.activity.UpGradeVipActivity;
import com.elmevan.exsd.upgradevip.activity.UpGradeVipBankPayActivity;
import com.elmevan.exsd.upgradevip.activity.UpGradeVipWXPayActivity;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StubServer;

import static com.elmevan.exsd.AppTestSupport.next;
import static com.elmevan.exsd.AppTestSupport.pickPhoto;
import static com.elmevan.exsd.AppTestSupport.str;
import static com.elmevan.exsd.AppTestSupport.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 6: the VIP upgrade (bank transfer, and the WeChat stand-in that upgrades no one). */
@RunWith(RobolectricTestRunner.class)
public class MyVipTest {
    private final StubServer server = AppTestSupport.server();

    @Before
    public void saveUsers() {
        MyTesting.saveUsers(server);
    }

    @After
    public void restoreUsers() {
        MyTesting.restoreUsers(server);
    }

    @Test
    public void vipUpgradeByBankTransferAndWeChatStandIn() throws Exception {
        JsonObject member = server.store.userByPhone("13800000002");
        member.remove("vipAuditStatus");
        AppTestSupport.signIn("13800000002");
        UpGradeVipActivity vip = Robolectric.buildActivity(UpGradeVipActivity.class).setup().get();
        vip.findViewById(R.id.iv_agree_delegate).performClick();
        assertFalse(vip.findViewById(R.id.lly_bank_pay).isEnabled());
        vip.findViewById(R.id.tv_delegate_tips).performClick();
        vip.findViewById(R.id.lly_weixinpay).performClick();
        assertEquals(UpGradeVipWXPayActivity.class, next(vip));
        UpGradeVipWXPayActivity wx = Robolectric.buildActivity(UpGradeVipWXPayActivity.class).setup().get();
        wx.findViewById(R.id.tv_next).performClick();
        assertTrue(wx.isFinishing());
        assertFalse(member.has("vipAuditStatus"));
        vip.findViewById(R.id.lly_bank_pay).performClick();
        assertEquals(UpGradeVipBankPayActivity.class, next(vip));

        UpGradeVipBankPayActivity bank = Robolectric.buildActivity(UpGradeVipBankPayActivity.class).setup().get();
        assertEquals("M10002", ((TextView) bank.findViewById(R.id.tv_user_code)).getText().toString());
        bank.findViewById(R.id.btn_bank_enter).performClick();
        assertEquals(str(R.string.str_up_vip_upload), toast());
        pickPhoto(bank, R.id.iv_bank_photo, bank.findViewById(R.id.iv_bank_photo));
        bank.findViewById(R.id.btn_bank_enter).performClick();
        AppTestSupport.await(() -> member.has("vipAuditStatus"));
        assertEquals("1", member.get("vipAuditStatus").getAsString());
        assertTrue(member.get("vipConsumptionPath").getAsString().contains("/files/"));
        MyAccountTest.confirmDialog();
        assertNotNull(next(bank));
    }

}
