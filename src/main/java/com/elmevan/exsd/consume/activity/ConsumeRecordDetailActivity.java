/*
 * Shows one consumption record passed in the "consume" extra: an audit-status icon and text, the
 * commodity name, the amount and the certificate image. onCreate runs initData before initViews
 * because bindDetail, called at the end of initViews, reads the consume field.
 */
package com.elmevan.exsd.consume.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmevan.exsd.R;
import com.elmevan.exsd.common.activity.base.BaseActivity;
import com.elmevan.exsd.common.util.ImageOptions;
import com.elmevan.exsd.common.util.StringUtil;
import com.elmevan.exsd.consume.vo.ConsumeAuditVo;
import com.elmevan.exsd.consume.vo.ConsumeVo;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 消费记录-详情
 */
public class ConsumeRecordDetailActivity extends BaseActivity {

    private ImageView statusIcon;
    private TextView statusText;
    private TextView commodityNameText;
    private TextView totalText;
    private ImageView certificateImage;
    private LinearLayout certificateLayout;

    //参数
    private ConsumeVo consume;

    @Override
    public void initViews() {

        TextView titleText = findViewById(R.id.tv_title);
        TextView backText = findViewById(R.id.tv_left);
        titleText.setText(getString(R.string.str_consume_records));
        backText.setOnClickListener(backClickListener);

        statusIcon = findViewById(R.id.iv_status);
        statusText = findViewById(R.id.tv_status);
        commodityNameText = findViewById(R.id.tv_commodity_name);
        totalText = findViewById(R.id.tv_consume_total);
        certificateImage = findViewById(R.id.iv_colour_consume_certificate);
        certificateLayout = findViewById(R.id.lly_consume_certificate);

        bindDetail();
    }

    @Override
    public void initData() {

        // ConsumeRecordsActivity.openDetail puts this extra in as a Serializable ConsumeVo.
        consume = (ConsumeVo) getIntent().getSerializableExtra("consume");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consume_record_detail);
        initData();
        initViews();
    }

    private void closePage() {

        finish();
    }

    private void bindDetail() {

        // The audit status string is read with StringUtil.toInt. A value of 0 shows the failed
        // state and -1 shows the reviewing state. Any other value falls through to the passed
        // state.
        ConsumeAuditVo orderAudit = consume.getOrderAudit();
        if (StringUtil.toInt(orderAudit.getAuditStatus()) == 0) {
            statusIcon.setImageResource(R.mipmap.common_icon_failure);
            statusText.setText(getString(R.string.str_business_review_failed));
        } else if (StringUtil.toInt(orderAudit.getAuditStatus()) == -1) {
            statusIcon.setImageResource(R.mipmap.common_icon_reviewing);
            statusText.setText(getString(R.string.str_business_reviewing));
        } else {
            statusIcon.setImageResource(R.mipmap.common_icon_pass);
            statusText.setText(getString(R.string.str_business_review_passed));
        }

        commodityNameText.setText(consume.getCommodityName());
        totalText.setText(StringUtil.formatAmount(consume.getConsumptionMoney()));
        //展示消费凭证图片
        certificateLayout.setVisibility(View.VISIBLE);
        ImageLoader.getInstance().displayImage(consume.getConsumptionCertificate(), certificateImage, ImageOptions.thumbnailSize(this));
    }

    /**
     * Only attached to tv_left, which closes the screen.
     */
    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_left:
                    closePage();
                    break;
                default:
                    break;
            }
        }
    };
}
