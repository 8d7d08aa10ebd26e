/*
 * Shows the current review status and the submitted details of the user's shop application, as
 * fetched from the server. onCreate sets the layout and calls initViews, which binds the views and
 * ends with requestDetail; that request passes the activity's handler and two message codes to
 * examineShop. ApplyInfoHandler routes the reply to handleDetailResponse or onLoadFailed. A
 * successful reply is kept in businessInfo and drawn by bindData. The resubmit button hands that
 * same object to BusinessApplyActivity, so it only carries data after a successful load.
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
import com.elmevan.exsd.common.activity.MainActivity;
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

public class BusinessApplyInfoActivity extends BaseActivity{

    private TextView tvShopName;
    private TextView tvClassification;
    private TextView tvShopAddress;
    private TextView tvDetailAddress;
    private TextView tvLinkman;
    private TextView tvLinkphone;
    private TextView tvLicenseNumber;
    private ImageView ivBusinessLicense;
    private ImageView ivLegalFront;
    private ImageView ivLegalBack;
    private ImageView ivHoldPhoto;
    private ImageView ivShopPhoto;
    private ImageView ivDelegatePhoto;

    private ImageView ivStatus;
    private TextView tvStatus;
    private TextView tvStatusDesc;
    private TextView tvNext;
    private TextView tvNextPlaceholder;
    private LoadingDialog loadingDialog;
    /**
     * Stays null until handleDetailResponse gets a reply with code "10000"; goToApply passes
     * whatever this holds at tap time.
     */
    private BusinessVo businessInfo;
    /**
     * Built at field initialisation, so the handler exists before initViews calls requestDetail.
     */
    private ApplyInfoHandler handler = new ApplyInfoHandler(this);

    /**
     * Static nested class, so it holds no implicit reference to the outer activity; the activity
     * is handed in as the first argument of onMessage.
     */
    private static class ApplyInfoHandler extends WeakHandler<BusinessApplyInfoActivity>{
        public ApplyInfoHandler(BusinessApplyInfoActivity activity) {
            super(activity);
        }

        @Override
        public void onMessage(BusinessApplyInfoActivity activity, Message msg) {
            // These codes must match the success and failure codes passed to examineShop in
            // requestDetail; changing one side without the other leaves the reply unhandled.
            switch (msg.what){

                case 393219:
                    activity.handleDetailResponse(msg);
                    break;

                case 393220:
                    activity.onLoadFailed();
                    break;
            }
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){

                case R.id.tv_left:
                    goBack();
                    break;

                case R.id.tv_next:
                    goToApply();
                    break;
            }
        }
    };

    /**
     * The dialog is hidden first so it closes on every outcome. A null response shows the generic
     * server error, code "10000" stores and binds the data, and any other code shows the server's
     * own message.
     */
    private void handleDetailResponse(Message msg){
        hideLoading();
        // Unchecked cast; the object's type follows the TypeToken given to examineShop in
        // requestDetail.
        BaseVo<BusinessVo> response = (BaseVo<BusinessVo>) msg.obj;
        if(response==null){
            ToastUtil.show(this, R.string.str_server_error);
        }else if("10000".equals(response.getCode())){
            this.businessInfo = response.getData();
            bindData();
        }else{
            ToastUtil.show(this, response.getMsg());
        }
    }

    /**
     * Opens MainActivity and finishes this screen, so back leads to the main screen rather than to
     * whatever was below.
     */
    private void goBack(){
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * auditStatus is parsed with StringUtil.toInt. 0 shows the failure icon, the audit opinion and
     * the resubmit button. 1 shows the reviewing text with no button. Any other value, for example
     * "2", is treated as passed.
     */
    private void bindData(){
        if(StringUtil.toInt(businessInfo.getAuditStatus())==0){
            this.ivStatus.setImageResource(R.mipmap.common_icon_failure);
            this.tvStatus.setText(getString(R.string.str_business_review_failed));
            this.tvStatusDesc.setText(businessInfo.getAuditOpinion());
            this.tvNext.setVisibility(View.VISIBLE);
            // INVISIBLE keeps the placeholder's space in the layout while the button shows; both
            // states below remove both views with GONE.
            this.tvNextPlaceholder.setVisibility(View.INVISIBLE);
        }else if(StringUtil.toInt(businessInfo.getAuditStatus())==1){
            this.ivStatus.setImageResource(R.mipmap.common_icon_reviewing);
            this.tvStatus.setText(getString(R.string.str_business_reviewing));
            this.tvStatusDesc.setText(getString(R.string.str_business_reviewing_desc));
            this.tvNext.setVisibility(View.GONE);
            this.tvNextPlaceholder.setVisibility(View.GONE);
        }else{
            this.ivStatus.setImageResource(R.mipmap.common_icon_pass);
            this.tvStatus.setText(getString(R.string.str_business_review_passed));
            this.tvNext.setVisibility(View.GONE);
            this.tvNextPlaceholder.setVisibility(View.GONE);
            this.tvStatusDesc.setVisibility(View.GONE);
        }

        this.tvShopName.setText(businessInfo.getShopsName());
        this.tvClassification.setText(StringUtil.toStr(businessInfo.getClassificationName()));
        this.tvShopAddress.setText(businessInfo.getShopsAddress2());
        this.tvDetailAddress.setText(businessInfo.getShopsAddress());
        this.tvLinkman.setText(businessInfo.getShopsLinkman());
        this.tvLinkphone.setText(businessInfo.getShopsLinkphone());
        this.tvLicenseNumber.setText(businessInfo.getLicenseNumber());

        // Each image is loaded asynchronously by Universal Image Loader with the thumbnail
        // options. LegalPic1 fills the front view and LegalPic fills the back view.
        ImageLoader.getInstance().displayImage(businessInfo.getBusinessLicense(), this.ivBusinessLicense, ImageOptions.thumbnailSize(this));
        ImageLoader.getInstance().displayImage(businessInfo.getLegalPic1(), this.ivLegalFront, ImageOptions.thumbnailSize(this));
        ImageLoader.getInstance().displayImage(businessInfo.getLegalPic(), this.ivLegalBack, ImageOptions.thumbnailSize(this));
        ImageLoader.getInstance().displayImage(businessInfo.getHoldPic(), this.ivHoldPhoto, ImageOptions.thumbnailSize(this));
        ImageLoader.getInstance().displayImage(businessInfo.getFacadePhoto(), this.ivShopPhoto, ImageOptions.thumbnailSize(this));
        ImageLoader.getInstance().displayImage(businessInfo.getProxyPic(), this.ivDelegatePhoto, ImageOptions.thumbnailSize(this));
    }

    /**
     * The dialog is created on first use and reused for later requests.
     */
    private void showLoading(){
        if(loadingDialog==null){
            loadingDialog = new LoadingDialog(this);
        }
        loadingDialog.show();
    }

    private void hideLoading(){
        if(loadingDialog!=null){
            loadingDialog.dismiss();
        }
    }

    /**
     * Without a network only a toast is shown, and no request or dialog is started. When a request
     * is sent, the dialog opens right after dispatch and the handler's reply closes it.
     */
    private void requestDetail(){
        if(DeviceUtil.isNetworkAvailable(this)){
            Type type = new TypeToken<BaseVo<BusinessVo>>(){}.getType();
            BusinessApi.getInstance().examineShop(handler, null, 393219, 393220, type);
            showLoading();
        }else{
            ToastUtil.show(this, R.string.str_internet_error);
        }
    }

    private void onLoadFailed(){
        hideLoading();
        ToastUtil.show(this, R.string.str_server_error);
    }

    /**
     * putExtra only compiles here if BusinessVo is Serializable or Parcelable. This screen
     * finishes so the apply form replaces it.
     */
    private void goToApply(){
        Intent intent = new Intent(this, BusinessApplyActivity.class);
        intent.putExtra("businessInfo", this.businessInfo);
        startActivity(intent);
        finish();
    }

    /**
     * Intentionally empty; onCreate still calls it before initViews.
     */
    public void initData() {

    }

    public void initViews() {
        TextView tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(getString(R.string.str_business_apply));
        TextView tvLeft = findViewById(R.id.tv_left);
        tvLeft.setOnClickListener(clickListener);

        this.ivStatus = findViewById(R.id.iv_status);
        this.tvStatus = findViewById(R.id.tv_status);
        this.tvStatusDesc = findViewById(R.id.tv_status_desc);


        this.tvShopName = findViewById(R.id.tv_business_name);
        this.tvClassification = findViewById(R.id.tv_classification);
        this.tvShopAddress = findViewById(R.id.tv_address);
        this.tvDetailAddress = findViewById(R.id.tv_detail_address);
        this.tvLinkman = findViewById(R.id.tv_name);
        this.tvLinkphone = findViewById(R.id.tv_contact);
        this.tvLicenseNumber = findViewById(R.id.tv_business_no);

        this.ivBusinessLicense = findViewById(R.id.iv_business_licence_photo);
        this.ivLegalFront = findViewById(R.id.iv_legal_id_card_front);
        this.ivLegalBack = findViewById(R.id.iv_legal_id_card_back);
        this.ivHoldPhoto = findViewById(R.id.iv_legal_id_card_photo);
        this.ivShopPhoto = findViewById(R.id.iv_shop_photo);
        this.ivDelegatePhoto = findViewById(R.id.iv_delegate_photo);

        this.tvNext = findViewById(R.id.tv_next);
        this.tvNext.setOnClickListener(clickListener);

        this.tvNextPlaceholder = findViewById(R.id.tv_next_placeholder);
        requestDetail();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_business_apply_info);
        initData();
        initViews();
    }
}
