/*
 * Shows a consumption record that has already been revoked, as a read-only screen; the record
 * comes in the intent's "consume" extra. onCreate loads the record, then initViews binds the views
 * and calls fillData, which needs both the record and the bound views. The only interaction is the
 * back button, which closes the screen.
 */
package com.elmevan.exsd.consume.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmevan.exsd.R;
import com.elmevan.exsd.common.activity.base.BaseActivity;
import com.elmevan.exsd.common.util.DateUtil;
import com.elmevan.exsd.common.util.StringUtil;
import com.elmevan.exsd.consume.vo.ConsumeVo;

public class ConsumeRevokeDetailActivity extends BaseActivity {

    /**
     * Set once from the intent; it is null if the extra is missing, and fillData then throws.
     */
    private ConsumeVo consumeVo;


    private TextView tvStatus;
    private ImageView ivStatus;
    private TextView tvOrderNo;
    private TextView tvCheckInTime;
    private TextView tvConsumeUserId;
    private TextView tvCommodityName;
    private TextView tvCommodityPrice;
    private TextView tvConsumeTotal;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.tv_left:
                    close();
                    break;

            }
        }
    };

    private void close(){
        finish();
    }

    private void fillData(){
        // The status icon and text are fixed to the revoked state; nothing in the record decides
        // them.
        ivStatus.setImageResource(R.mipmap.common_icon_revoke);
        tvStatus.setText(getString(R.string.str_withdrawed_tips));
        tvOrderNo.setText(consumeVo.getOrderNo());
        // createTime arrives as a string; StringUtil.toLong turns it into a number before DateUtil
        // formats it.
        String dateText=DateUtil.formatUnixTime(StringUtil.toLong(consumeVo.getCreateTime()),"yyyy-MM-dd HH:mm");
        tvCheckInTime.setText(dateText);
        // userCode is set as returned, with no StringUtil.toStr conversion.
        tvConsumeUserId.setText(consumeVo.getUserCode());
        tvCommodityName.setText(consumeVo.getCommodityName());
        // The total is formatted with StringUtil.formatAmount rather than shown as the raw value.
        String consumeMoney=StringUtil.formatAmount(consumeVo.getConsumptionMoney());
        tvConsumeTotal.setText(consumeMoney);
    }

    public void initViews() {
        ((TextView) findViewById(R.id.tv_title)).setText(getString(R.string.str_consume_checkin));
        ((TextView) findViewById(R.id.tv_left)).setOnClickListener(clickListener);
        ivStatus=findViewById(R.id.iv_status);
        tvStatus=findViewById(R.id.tv_status);
        tvOrderNo = findViewById(R.id.tv_order_no);
        tvCheckInTime = findViewById(R.id.tv_check_in_time);
        tvConsumeUserId = findViewById(R.id.tv_consume_userid);
        tvCommodityName = findViewById(R.id.tv_commodity_name);
        tvCommodityPrice = findViewById(R.id.tv_commodity_price);
        tvConsumeTotal = findViewById(R.id.tv_consume_total);
        // fillData writes to the fields above, so it has to run after every findViewById call.
        fillData();
    }

    public void loadConsumeData() {
        Intent intent = getIntent();
        consumeVo = (ConsumeVo) intent.getSerializableExtra("consume");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consume_revoke_detail);
        // initViews reads consumeVo, so the record must be loaded first.
        loadConsumeData();
        initViews();
    }
}
