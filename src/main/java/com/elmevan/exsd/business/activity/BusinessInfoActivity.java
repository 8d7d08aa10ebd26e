/*
 * Loads the current shop's application data, shows it read-only as text fields and thumbnails, and
 * passes it to the apply page. onCreate binds the layout and calls initViews, which wires the
 * views and then calls requestBusinessInfo. That call gives examineShop the handler and a pair of
 * message codes. BusinessInfoHandler routes the reply to handleBusinessResponse or
 * onRequestFailed. A successful reply is stored in businessVo and drawn by showBusinessInfo, and
 * openApplyPage later sends that same object on.
 */
package com.elmevan.exsd.business.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmevan.exsd.R;
import com.elmevan.exsd.business.api.BusinessApi;
import com.elmevan.exsd.business.vo.BusinessVo;
import com.elmevan.exsd.common.activity.base.BaseActivity;
import com.elmevan.exsd.common.dialog.LoadingDialog;
import com.elmevan.exsd.common.util.DeviceUtil;
import com.elmevan.exsd.common.util.ImageOptions;
import com.elmevan.exsd.common.util.StringUtil;
import com.elmevan.exsd.common.util.ToastUtil;
import com.elmevan.exsd.common.util.WeakHandler;
import com.elmevan.exsd.common.vo.BaseVo;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.reflect.Type;

/**
 * Read-only view of the shop data returned by examineShop. The layout's next button opens
 * BusinessApplyActivity, handing over that data.
 */
public class BusinessInfoActivity extends BaseActivity {

    private TextView shopNameView;
    private TextView classificationView;
    private TextView addressView;
    private TextView detailAddressView;
    private TextView linkmanView;
    private TextView phoneView;
    private TextView licenseNumberView;

    private ImageView businessLicenseView;
    private ImageView legalPicFrontView;
    private ImageView legalPicBackView;
    private ImageView holdPicView;
    private ImageView facadePhotoView;
    private ImageView proxyPicView;

    private LoadingDialog loadingDialog;
    /**
     * Stays null until a reply with code "10000" arrives; openApplyPage sends whatever it holds at
     * the time of the tap, so a tap before that reply sends null.
     */
    private BusinessVo businessVo;

    /**
     * The static nested handler keeps no implicit reference to the activity; it gets the activity
     * from WeakHandler as the ref argument of onMessage.
     */
    private BusinessInfoHandler handler = new BusinessInfoHandler(this);

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_next:
                    openApplyPage();
                    break;

                case R.id.tv_left:
                    goBack();
                    break;

                default:
                    break;
            }
        }
    };

    private static class BusinessInfoHandler extends WeakHandler<BusinessInfoActivity> {

        public BusinessInfoHandler(BusinessInfoActivity ref) {
            super(ref);
        }

        @Override
        public void onMessage(BusinessInfoActivity ref, Message msg) {
            switch (msg.what) {
                // These two codes are the success and failure codes given to examineShop in
                // requestBusinessInfo; any other what value is ignored.
                case 393219:
                    ref.handleBusinessResponse(msg);
                    break;

                case 393220:
                    ref.onRequestFailed();
                    break;

                default:
                    break;
            }
        }
    }

    private void openApplyPage() {
        Intent intent = new Intent(this, BusinessApplyActivity.class);
        intent.putExtra("businessInfo", businessVo);
        startActivity(intent);
        // Closing this page after starting the apply page means going back from there skips this
        // page.
        finish();
    }

    private void requestBusinessInfo() {
        if (DeviceUtil.isNetworkAvailable(this)) {
            // The anonymous TypeToken subclass keeps the full generic type BaseVo<BusinessVo>, so
            // the reply can be parsed with its data typed as BusinessVo.
            Type type = new TypeToken<BaseVo<BusinessVo>>() {
            }.getType();
            BusinessApi.getInstance().examineShop(handler, null,
                    393219, 393220, type);
            // The dialog is shown only when a request was actually sent; both handler paths hide
            // it again.
            showLoading();
        } else {
            ToastUtil.show(this, R.string.str_internet_error);
        }
    }

    private void onRequestFailed() {
        hideLoading();
        ToastUtil.show(this, R.string.str_server_error);
    }

    private void handleBusinessResponse(Message msg) {
        hideLoading();

        // A null reply and a reply with any code other than "10000" both end in a toast; only
        // "10000" fills businessVo.
        BaseVo vo = (BaseVo) msg.obj;
        if (vo == null) {
            ToastUtil.show(this, R.string.str_server_error);
        } else {
            if ("10000".equals(vo.getCode())) {
                businessVo = (BusinessVo) vo.getData();
                showBusinessInfo();
            } else {
                ToastUtil.show(this, vo.getMsg());
            }
        }
    }

    private void goBack() {
        finish();
    }

    private void showBusinessInfo() {
        shopNameView.setText(businessVo.getShopsName());
        // Only the classification name goes through StringUtil.trimToString; the other text fields
        // are set exactly as returned.
        classificationView.setText(StringUtil.trimToString(businessVo.getClassificationName()));
        addressView.setText(businessVo.getShopsAddress2());
        detailAddressView.setText(businessVo.getShopsAddress());
        linkmanView.setText(businessVo.getShopsLinkman());
        phoneView.setText(businessVo.getShopsLinkphone());
        licenseNumberView.setText(businessVo.getLicenseNumber());

        // Each image URL is loaded by Universal Image Loader with thumbnail-sized options for this
        // context; legalPic1 fills the front view and legalPic fills the back view.
        ImageLoader.getInstance().displayImage(businessVo.getBusinessLicense(), businessLicenseView, ImageOptions.thumbnailSize(this));
        ImageLoader.getInstance().displayImage(businessVo.getLegalPic1(), legalPicFrontView, ImageOptions.thumbnailSize(this));
        ImageLoader.getInstance().displayImage(businessVo.getLegalPic(), legalPicBackView, ImageOptions.thumbnailSize(this));
        ImageLoader.getInstance().displayImage(businessVo.getHoldPic(), holdPicView, ImageOptions.thumbnailSize(this));
        ImageLoader.getInstance().displayImage(businessVo.getFacadePhoto(), facadePhotoView, ImageOptions.thumbnailSize(this));
        ImageLoader.getInstance().displayImage(businessVo.getProxyPic(), proxyPicView, ImageOptions.thumbnailSize(this));
    }

    private void showLoading() {
        // The dialog is created on the first show and reused after that.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
        loadingDialog.show();
    }

    private void hideLoading() {
        // Does nothing if no request has shown the dialog yet.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    public void initViews() {
        TextView titleTv = findViewById(R.id.tv_title);
        titleTv.setText(getString(R.string.str_business_apply_info));

        TextView backTv = findViewById(R.id.tv_left);
        backTv.setOnClickListener(clickListener);

        shopNameView = findViewById(R.id.tv_business_name);
        classificationView = findViewById(R.id.tv_classification);
        addressView = findViewById(R.id.tv_address);
        detailAddressView = findViewById(R.id.tv_detail_address);
        linkmanView = findViewById(R.id.tv_name);
        phoneView = findViewById(R.id.tv_contact);
        licenseNumberView = findViewById(R.id.tv_business_no);

        businessLicenseView = findViewById(R.id.iv_business_licence_photo);
        legalPicFrontView = findViewById(R.id.iv_legal_id_card_front);
        legalPicBackView = findViewById(R.id.iv_legal_id_card_back);
        holdPicView = findViewById(R.id.iv_legal_id_card_photo);
        facadePhotoView = findViewById(R.id.iv_shop_photo);
        proxyPicView = findViewById(R.id.iv_delegate_photo);
        findViewById(R.id.tv_next).setOnClickListener(clickListener);

        // The request starts only after every view field is bound, because showBusinessInfo writes
        // to all of them.
        requestBusinessInfo();
    }

    public void initData() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_business_info);
        initData();
        initViews();
    }
}
