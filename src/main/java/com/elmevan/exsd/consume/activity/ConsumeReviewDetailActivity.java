/*
 * Shows the review state and details of one order's consumption certificate. onCreate reads the
 * order id and binds the views, then sends a detail request through DeclarationApi.
 * ReviewDetailHandler delivers the reply to handleResponse, or sends a failure to onRequestError.
 * A successful reply is kept in consume and drawn by bindData. The bottom button then either
 * closes the screen or, for status 3, opens ConsumeUploadConsumeCerActivity to resubmit the
 * certificate.
 */
package com.elmevan.exsd.consume.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmevan.exsd.R;
import com.elmevan.exsd.common.activity.base.BaseActivity;
import com.elmevan.exsd.common.dialog.LoadingDialog;
import com.elmevan.exsd.common.util.DateUtil;
import com.elmevan.exsd.common.util.DeviceUtil;
import com.elmevan.exsd.common.util.ImageOptions;
import com.elmevan.exsd.common.util.Logger;
import com.elmevan.exsd.common.util.RequestParams;
import com.elmevan.exsd.common.util.StringUtil;
import com.elmevan.exsd.common.util.ToastUtil;
import com.elmevan.exsd.common.util.WeakHandler;
import com.elmevan.exsd.common.vo.BaseVo;
import com.elmevan.exsd.consume.api.DeclarationApi;
import com.elmevan.exsd.consume.vo.ConsumeAuditVo;
import com.elmevan.exsd.consume.vo.ConsumeVo;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.reflect.Type;

/**
 * 消费凭证审核详情
 * 
 * */
public class ConsumeReviewDetailActivity extends BaseActivity {
    /**
     * Taken from the "id" intent extra, with 0 when the extra is missing. It is the only parameter
     * of the detail request.
     */
    private int orderId;

    private ImageView statusIcon;
    private TextView statusText;
    private TextView statusDesc;
    private TextView orderNoText;
    private TextView checkInTimeText;
    private TextView userCodeText;
    private TextView commodityNameText;
    private TextView commodityPriceText;
    private TextView consumeTotalText;

    private ImageView consumeCertImage;
    private LinearLayout consumeCertLayout;
    private TextView nextButton;

    private LoadingDialog loadingDialog;
    /**
     * Set only by a successful response. bindData and onNextClick both read it, so it is null
     * before the reply arrives.
     */
    private ConsumeVo consume;
    /**
     * Holds this activity so that message callbacks can reach its private handlers.
     */
    private ReviewDetailHandler handler = new ReviewDetailHandler(this);

    /**
     * Handles both the back view in the title bar and the bottom button.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.tv_next:
                onNextClick();
                break;
            case R.id.tv_left:
                close();
                break;
            default:
                break;
            }
        }
    };

    /**
     * The dialog is hidden on every path. Only the code "10000" leads to binding; a null body
     * gives the generic error, and any other code shows the server's own message.
     */
    private void handleResponse(Message msg) {
        hideLoading();
        BaseVo result = (BaseVo) msg.obj;
        if (result == null) {
            ToastUtil.show(this, R.string.str_server_error);
        } else {
            if ("10000".equals(result.getCode())) {
                consume = (ConsumeVo) result.getData();
                bindData();
            } else {
                ToastUtil.show(this, result.getMsg());
            }
        }
    }

    private void close() {
        finish();
    }

    /**
     * The parsed status selects the block. Status 3 shows the audit opinion and a resubmit button,
     * and status 7 shows the opinion with no button. Every other status shows the in-review tips
     * and an acknowledge button. Example: status "3" sets the failure icon and labels the button
     * for resubmission.
     */
    private void bindData() {
        ConsumeAuditVo auditVo = consume.getOrderAudit();
        // 状态 3、7 为审核失败
        if (3 == StringUtil.toInt(consume
                .getStatus())
                || 7 == StringUtil
                        .toInt(consume.getStatus())) {
            statusIcon.setImageResource(R.mipmap.common_icon_failure);
            statusText.setText(getString(R.string.str_business_review_failed));
            // auditVo is used only in this failure branch.
            statusDesc.setText(auditVo.getAuditOpinion());
            if (3 == StringUtil
                    .toInt(consume.getStatus())) {
                nextButton.setText(getString(R.string.str_resubmit));
                nextButton.setVisibility(View.VISIBLE);
            } else {
                nextButton.setVisibility(View.GONE);
            }
        } else {
            statusIcon.setImageResource(R.mipmap.common_icon_reviewing);
            statusText.setText(getString(R.string.str_business_reviewing));
            statusDesc
                    .setText(getString(R.string.str_consume_certificate_reviewing_tips));
            nextButton.setText(getString(R.string.str_know));
            nextButton.setVisibility(View.VISIBLE);
        }
        orderNoText.setText(consume.getOrderNo());
        // The string createTime is turned into a long first, then formatted to minute precision.
        checkInTimeText.setText(DateUtil.formatUnixTime(
                StringUtil.toLong(consume.getCreateTime()), "yyyy-MM-dd HH:mm"));
        userCodeText.setText(consume.getUserCode());
        commodityNameText.setText(consume.getCommodityName());
        // Only the consumption total and one certificate image are bound on this screen.
        consumeTotalText.setText(StringUtil.formatAmount(consume
                .getConsumptionMoney()));
        // 初始化凭证图片
        consumeCertLayout.setVisibility(View.VISIBLE);
        // Loads the consumption certificate into the thumbnail view with thumbnail-size options.
        ImageLoader.getInstance().displayImage(
                consume.getConsumptionCertificate(), consumeCertImage,
                ImageOptions.thumbnailSize(this));
    }

    /**
     * One dialog instance is created lazily and reused across requests.
     */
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
    
    /**
     * Sends no request when the network is unavailable and only shows a toast. Otherwise it passes
     * the success and failure codes that ReviewDetailHandler switches on, with a TypeToken so Gson
     * builds BaseVo of ConsumeVo.
     */
    private void requestDetail() {
        if (DeviceUtil.isNetworkAvailable(this)) {
            Type type = new TypeToken<BaseVo<ConsumeVo>>() {
            }.getType();
            DeclarationApi.getInstance().requestDetail(handler, buildParams(),
                    458759,
                    458760, type);
            showLoading();
        } else {
            ToastUtil.show(this, R.string.str_internet_error);
        }
    }

    /**
     * An exception from put is logged, and the params go out without the id.
     */
    private RequestParams buildParams() {
        RequestParams params = new RequestParams(this);
        try {
            params.put("id", orderId);
        } catch (Exception e) {
            Logger.debug("ConsumeReviewDetailActivity", e.toString());
        }
        return params;
    }

    /**
     * Closes the dialog and shows the generic server error; the views keep their layout defaults.
     */
    private void onRequestError() {
        hideLoading();
        ToastUtil.show(this, R.string.str_server_error);
    }

    /**
     * For status 3 it starts the certificate upload screen with the order and the resubmit flag
     * "2". Every status then finishes this activity.
     */
    private void onNextClick() {
        if (3 == StringUtil.toInt(consume
                .getStatus())) {
            Intent intent = new Intent(this,
                    ConsumeUploadConsumeCerActivity.class);
            intent.putExtra("consume", consume);
            intent.putExtra("resubmit", "2");
            startActivity(intent);
        }
        finish();
    }

    /**
     * Must run after readIntent, because its last step sends the request that reads orderId.
     */
    public void initViews() {
        TextView title = findViewById(R.id.tv_title);
        title.setText(getString(R.string.str_consume_checkin));

        TextView left = findViewById(R.id.tv_left);
        left.setOnClickListener(clickListener);

        statusIcon = findViewById(R.id.iv_status);
        statusText = findViewById(R.id.tv_status);
        statusDesc = findViewById(R.id.tv_status_desc);
        orderNoText = findViewById(R.id.tv_order_no);
        checkInTimeText = findViewById(R.id.tv_check_in_time);
        userCodeText = findViewById(R.id.tv_consume_userid);
        commodityNameText = findViewById(R.id.tv_commodity_name);
        commodityPriceText = findViewById(R.id.tv_commodity_price);
        consumeTotalText = findViewById(R.id.tv_consume_total);

        consumeCertImage = findViewById(R.id.iv_colour_consume_certificate);
        consumeCertLayout = findViewById(R.id.lly_consume_certificate);

        nextButton = findViewById(R.id.tv_next);
        nextButton.setOnClickListener(clickListener);
        
        requestDetail();
    }

    public void readIntent() {
        Intent intent = getIntent();
        orderId = intent.getIntExtra("id", 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consume_review_detail);
        // Order matters: the id has to be read before initViews triggers the request.
        readIntent();
        initViews();
    }

    /**
     * Routes the success code to handleResponse and the failure code to onRequestError; other
     * codes are ignored.
     */
    private static class ReviewDetailHandler extends
            WeakHandler<ConsumeReviewDetailActivity> {

        public ReviewDetailHandler(ConsumeReviewDetailActivity reference) {
            super(reference);
        }

        @Override
        public void onMessage(ConsumeReviewDetailActivity reference, Message msg) {
            switch (msg.what) {
            case 458759:
                reference.handleResponse(msg);
                break;
            case 458760:
                reference.onRequestError();
                break;
            }
        }
    }
}
