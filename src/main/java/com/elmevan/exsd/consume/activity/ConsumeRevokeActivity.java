/*
 * Shows one consumption record passed in the launching intent and lets the user revoke it.
 * onCreate reads the ConsumeVo first and only then fills the views, so initViews depends on
 * loadConsumeData having run. Tapping next opens a confirm dialog, and its cancel side sends the
 * revoke request through DeclarationApi. The reply comes back as a Message on a WeakHandler, which
 * routes it to handleRevokeResult or showServerError by message code. A reply code of "10000" sets
 * RESULT_OK and closes the screen.
 */
package com.elmevan.exsd.consume.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.elmevan.exsd.R;
import com.elmevan.exsd.common.activity.base.BaseActivity;
import com.elmevan.exsd.common.dialog.ConfirmDialog;
import com.elmevan.exsd.common.dialog.LoadingDialog;
import com.elmevan.exsd.common.util.DateUtil;
import com.elmevan.exsd.common.util.DeviceUtil;
import com.elmevan.exsd.common.util.Logger;
import com.elmevan.exsd.common.util.RequestParams;
import com.elmevan.exsd.common.util.StringUtil;
import com.elmevan.exsd.common.util.ToastUtil;
import com.elmevan.exsd.common.util.WeakHandler;
import com.elmevan.exsd.common.vo.BaseVo;
import com.elmevan.exsd.consume.api.DeclarationApi;
import com.elmevan.exsd.consume.vo.ConsumeVo;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class ConsumeRevokeActivity extends BaseActivity {
    private TextView tvOrderNo;
    private TextView tvCheckInTime;
    private TextView tvConsumeUserId;
    private TextView tvCommodityName;
    private TextView tvConsumeTotal;
    private TextView tvRangliMoney;
    private TextView nextButton;
    private LoadingDialog loadingDialog;
    private ConfirmDialog tipDialog;
    private ConsumeVo consumeVo;
    /**
     * Receives the API replies; its two message codes must match the pair passed to requestRevoke,
     * or the switch in onMessage drops the reply.
     */
    private ConsumeRevokeHandler handler=new ConsumeRevokeHandler(this);
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.tv_next:
                    showRevokeConfirm();
                    break;
                case R.id.tv_left:
                    close();
                    break;
            }
        }
    };
    /**
     * Dispatches replies to the owner given to onMessage: 458757 goes to the result handler and
     * 458758 to the server error toast; any other code is ignored.
     */
    private static class ConsumeRevokeHandler extends WeakHandler<ConsumeRevokeActivity> {

        public ConsumeRevokeHandler(ConsumeRevokeActivity owner) {
            super(owner);
        }

        @Override
        public void onMessage(ConsumeRevokeActivity owner, Message msg) {
            switch (msg.what) {
                case 458757:
                    owner.handleRevokeResult(msg);
                    break;
                case 458758:
                    owner.showServerError();
                    break;
            }
        }
    }

    /**
     * Always clears the loading dialog first. A null obj gets the generic server error toast; any
     * code other than "10000" shows the server's own message and leaves the screen open so the
     * user can try again.
     */
    private void handleRevokeResult(Message message) {
        hideLoading();
        BaseVo baseVo = (BaseVo) message.obj;
        if (baseVo == null) {
            ToastUtil.show(this, R.string.str_server_error);
        } else {
            if ("10000".equals(baseVo.getCode())) {
               //撤回成功
                setResult(RESULT_OK);
                finish();
            } else {
                ToastUtil.show(this, baseVo.getMsg());
            }
        }
    }

    private void close(){
        finish();
    }
    private void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
        loadingDialog.show();
    }
    private void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    private void requestRevoke() {
        // Without a network no dialog is shown and no request is made; only a toast appears.
        if (DeviceUtil.isNetworkAvailable(this)) {
            showLoading();
            // The anonymous TypeToken subclass hands the API the BaseVo type to parse the reply
            // into.
            Type type = new TypeToken<BaseVo>() {
            }.getType();
           // Needs consumeVo to be non-null; the record id is the only field built into the
           // request here.
           DeclarationApi.getInstance().requestRevoke(handler, buildIdParams(consumeVo.getId()), 458757, 458758, type);
        } else {
            ToastUtil.show(this, R.string.str_internet_error);
        }
    }

    /**
     * A failing put is only logged, so the params would then go out without the id.
     */
    private RequestParams buildIdParams(int id) {
        RequestParams params = new RequestParams(this);
        try {
            params.put("id", id);
        } catch (Exception e) {
            Logger.debug("ConsumeRevokeActivity", e.toString());
        }
        return params;
    }

    private void showServerError() {
        hideLoading();
        ToastUtil.show(this, R.string.str_server_error);
    }
    public void initViews() {
        ((TextView) findViewById(R.id.tv_title)).setText(getString(R.string.str_consume_records));
        ((TextView) findViewById(R.id.tv_left)).setOnClickListener(clickListener);
        tvOrderNo = findViewById(R.id.tv_order_no);
        tvCheckInTime = findViewById(R.id.tv_check_in_time);
        tvConsumeUserId = findViewById(R.id.tv_consume_userid);
        tvCommodityName = findViewById(R.id.tv_commodity_name);
        tvConsumeTotal = findViewById(R.id.tv_consume_total);
        tvRangliMoney = findViewById(R.id.tv_rangli_money);

        // consumeVo comes from loadConsumeData; if the intent had no "consume" extra, these calls
        // throw.
        tvOrderNo.setText(consumeVo.getOrderNo());
        // createTime is stored as a string, so StringUtil.toLong turns it into a number before
        // DateUtil formats it as unix time.
        String dateText=DateUtil.formatUnixTime(StringUtil.toLong(consumeVo.getCreateTime()),"yyyy-MM-dd HH:mm");
        tvCheckInTime.setText(dateText);
        tvConsumeUserId.setText(StringUtil.toStr(consumeVo.getUserCode()));
        tvCommodityName.setText(consumeVo.getCommodityName());
        tvConsumeTotal.setText(StringUtil.toStr(consumeVo.getConsumptionMoney()));
        tvRangliMoney.setText(StringUtil.toStr(consumeVo.getRangliMoney()));
        nextButton = findViewById(R.id.tv_next);
        nextButton.setOnClickListener(clickListener);

    }

    public void loadConsumeData() {
        Intent intent = getIntent();
        consumeVo = (ConsumeVo) intent.getSerializableExtra("consume");
    }

    /**
     * A new dialog is built on each tap. Its labels are set crosswise: the str_confirm text goes
     * on the cancel button and str_cancel on the confirm button, so the button reading as confirm
     * fires onCancel, and onCancel is the path that sends the revoke.
     */
    public void showRevokeConfirm(){

        tipDialog = new ConfirmDialog(this, getString(R.string.str_tip),getString(R.string.str_withdraw_tips));
        tipDialog.setHideCancel(false);
        tipDialog.setCancelText(getString(R.string.str_confirm));
        tipDialog.setConfirmText(getString(R.string.str_cancel));

        tipDialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                tipDialog.dismiss();
            }

            @Override
            public void onCancel() {
                tipDialog.dismiss();
                requestRevoke();

            }
        });
        if (tipDialog.isShowing()) {
            tipDialog.dismiss();
        }
        tipDialog.show();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consume_revoke);
        // initViews reads consumeVo, so the record must be loaded first.
        loadConsumeData();
        initViews();
    }
}
