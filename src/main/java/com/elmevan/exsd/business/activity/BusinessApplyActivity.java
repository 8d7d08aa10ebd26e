/*
 * Collects the basic details of a shop application (name, classification, region, detail address,
 * contact name and phone) and forwards them to BusinessApplyDetailActivity. A BusinessVo in the
 * "businessInfo" extra prefills the form and seeds the region ids and the classification. The
 * classification comes from BusinessAllCategoryActivity, started for result with code 6. The
 * region comes from a three-level picker. Its data is fetched through ApiService the first time
 * the picker is needed, and ApplyHandler delivers the response. onCreate runs initData before
 * initViews, so businessInfo is already read when fillFromBusiness copies it into the views.
 */
package com.elmevan.exsd.business.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elmevan.exsd.R;
import com.elmevan.exsd.business.activity.category.RegionTreeBuilder;
import com.elmevan.exsd.business.vo.BusinessGroupVo;
import com.elmevan.exsd.business.vo.BusinessVo;
import com.elmevan.exsd.common.activity.base.BaseActivity;
import com.elmevan.exsd.common.api.ApiService;
import com.elmevan.exsd.common.dialog.LoadingDialog;
import com.elmevan.exsd.common.util.DeviceUtil;
import com.elmevan.exsd.common.util.KeyboardWatcher;
import com.elmevan.exsd.common.util.StringUtil;
import com.elmevan.exsd.common.util.ToastUtil;
import com.elmevan.exsd.common.util.WeakHandler;
import com.elmevan.exsd.common.vo.BaseVo;
import com.elmevan.exsd.common.vo.RegionItemVo;
import com.elmevan.exsd.common.vo.RegionVo;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * 商家申请 - 基本信息
 */
public class BusinessApplyActivity extends BaseActivity {

    private ScrollView scrollView;
    private EditText nameInput;
    private TextView classificationText;
    private RelativeLayout classificationLayout;
    private TextView addressText;
    private RelativeLayout addressLayout;
    private EditText detailAddressInput;
    private EditText linkmanInput;
    private EditText phoneInput;
    private TextView nextButton;

    private LoadingDialog progressDialog;

    private com.bigkoo.pickerview.OptionsPickerView<RegionItemVo> pickerView;
    private RegionTreeBuilder regionHelper;

    /**
     * The three lists run in parallel and are indexed by picker positions. cities.get(p) holds the
     * cities of provinces.get(p), and counties.get(p).get(c) holds the third level under that
     * city. RegionTreeBuilder fills them.
     */
    private ArrayList<RegionItemVo> provinces;
    private ArrayList<ArrayList<RegionItemVo>> cities;
    private ArrayList<ArrayList<ArrayList<RegionItemVo>>> counties;

    /**
     * After a picker selection, exactly one of countyId and areaId is nonzero. Both are forwarded
     * unchanged to the detail screen.
     */
    private int provinceId;
    private int cityId;
    private int countyId;
    private int areaId;

    // 当前修改的商家信息
    private BusinessVo businessInfo;
    /**
     * Comes from fillFromBusiness or from the category picker's result. While it is null, submit
     * refuses to continue.
     */
    private BusinessGroupVo businessGroup;

    /**
     * A successful response builds fresh lists and opens the picker right away, so the tap that
     * started the load ends with the picker shown.
     */
    private void handleRegionsResult(Message msg) {
        hideLoading();
        BaseVo<RegionVo> result = (BaseVo<RegionVo>)msg.obj;
        if (result == null) {
            ToastUtil.show(this, R.string.str_server_error);
        } else if ("10000".equals(result.getCode())) {
            provinces = new ArrayList<>();
            cities = new ArrayList<>();
            counties = new ArrayList<>();
            regionHelper.buildRegionTree(result.getData(), provinces, cities, counties);
            showPicker();
        } else {
            ToastUtil.show(this, result.getMsg());
        }
    }

    /**
     * Apart from the validated text, the classification id is taken from businessGroup. The
     * businessInfo extra is passed on as it is, and stays null for a new application.
     */
    private void openDetail(String name, String address, String linkman, String phone) {
        Intent intent = new Intent(BusinessApplyActivity.this, BusinessApplyDetailActivity.class);
        intent.putExtra("shopsName", name);
        intent.putExtra("classificationId", businessGroup.getId());
        intent.putExtra("shopsAddress", address);
        intent.putExtra("shopsLinkman", linkman);
        intent.putExtra("shopsLinkphone", phone);
        intent.putExtra("province", provinceId);
        intent.putExtra("city", cityId);
        intent.putExtra("county", countyId);
        intent.putExtra("area", areaId);
        intent.putExtra("businessInfo", businessInfo);
        startActivity(intent);
    }

    /**
     * businessGroup is rebuilt from the stored id and name so that submit passes its
     * classification check without the picker being reopened.
     */
    private void fillFromBusiness() {
        if (businessInfo != null) {
            nameInput.setText(businessInfo.getShopsName());
            classificationText.setText(businessInfo.getClassificationName());
            // The region label goes into the read-only address text, and the street address goes
            // into the editable detail field.
            addressText.setText(businessInfo.getShopsAddress2());
            detailAddressInput.setText(businessInfo.getShopsAddress());
            linkmanInput.setText(businessInfo.getShopsLinkman());
            phoneInput.setText(businessInfo.getShopsLinkphone());
            provinceId = businessInfo.getProvince();
            cityId = businessInfo.getCity();
            countyId = businessInfo.getCounty();
            areaId = businessInfo.getArea();
            businessGroup = new BusinessGroupVo();
            businessGroup.setId(businessInfo.getClassificationId());
            businessGroup.setName(businessInfo.getClassificationName());
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Click events
    ///////////////////////////////////////////////////////////////////////////////////////////////
    private void closePage() {
        finish();
    }

    /**
     * Fields are checked in form order, and the first empty one shows its toast and stops. Input
     * is trimmed first, so a field holding only spaces counts as empty. Only the region label's
     * text is checked, not the ids.
     */
    private void submit() {
        String name = StringUtil.trimToString(nameInput.getText());
        if (TextUtils.isEmpty(name)) {
            ToastUtil.show(this, R.string.str_business_name_is_empty);
            return;
        }

        if (businessGroup == null) {
            ToastUtil.show(this, R.string.str_classification_is_empty);
            return;
        }

        String area = StringUtil.trimToString(addressText.getText());
        if (TextUtils.isEmpty(area)) {
            ToastUtil.show(this, R.string.str_address_is_empty);
            return;
        }

        String address = StringUtil.trimToString(detailAddressInput.getText());
        if (TextUtils.isEmpty(address)) {
            ToastUtil.show(this, R.string.str_detail_address_is_empty);
            return;
        }

        String linkman = StringUtil.trimToString(linkmanInput.getText());
        if (TextUtils.isEmpty(linkman)) {
            ToastUtil.show(this, R.string.str_name_is_empty);
            return;
        }

        String phone = StringUtil.trimToString(phoneInput.getText());
        if (TextUtils.isEmpty(phone)) {
            ToastUtil.show(this, R.string.str_contact_is_empty);
            return;
        }

        openDetail(name, address, linkman, phone);
    }

    private void openCategoryPicker() {
        Intent intent = new Intent(this, BusinessAllCategoryActivity.class);
        // 6 must match the check in onActivityResult. Any positive value makes the category screen
        // return the tapped group instead of browsing.
        intent.putExtra("requestCode", 6);
        startActivityForResult(intent, 6);
    }

    /**
     * The dialog is created on first use and then reused. hideLoading does nothing if it was never
     * created.
     */
    private void showLoading() {
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(this);
        }

        progressDialog.show();
    }

    private void hideLoading() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * The first tap fetches the regions. Once the picker exists, later taps reuse it without
     * another request. After a failed fetch the picker is still null, so the next tap tries again.
     */
    private void showRegionPicker() {
        if (pickerView == null) {
            this.loadRegions();
        } else {
            pickerView.show();
        }
    }

    private void loadRegions() {
        if (DeviceUtil.isNetworkAvailable(BusinessApplyActivity.this)) {
            Type type = new TypeToken<BaseVo<RegionVo>>(){}.getType();
            // These constants are the what codes that ApplyHandler switches on.
            ApiService.getInstance().getBaseRegionAll(handler, null, REQUEST_TYPE_GET_REGIONS,
                    REQUEST_TYPE_GET_REGIONS_ERROR, type);
            // Both handler paths, result and error, hide this dialog again.
            showLoading();
        } else {
            ToastUtil.show(BusinessApplyActivity.this, R.string.str_internet_error);
        }
    }

    private void onRegionLoadError() {
        hideLoading();
        ToastUtil.show(this, R.string.str_server_error);
    }

    private void showPicker() {
        if (pickerView == null) {
            pickerView = new com.bigkoo.pickerview.OptionsPickerView<>(this);
            // Item labels come from the method named getName on RegionItemVo.
            pickerView.setTextGetter("getName");
            // 设置三级联动效果
            pickerView.setPicker(provinces, cities, counties, true);
            pickerView.setCyclic(false);
            pickerView.setCancelable(true);
            pickerView.setOnoptionsSelectListener(new com.bigkoo.pickerview.OptionsPickerView.OnOptionsSelectListener() {
                @Override
                public void onOptionsSelect(int options1, int option2,
                                     int options3) {
                    // The three option indexes go straight into the parallel lists, for example
                    // provinces[0], cities[0][2] and counties[0][2][5].
                    provinceId = provinces.get(options1).getId();
                    cityId = cities.get(options1).get(option2).getId();

                    String province = provinces.get(options1).getName();
                    String city = cities.get(options1).get(option2).getName();
                    String area = counties.get(options1).get(option2).get(options3).getName();

                    // A third-level name ending in the str_area suffix is stored as areaId and
                    // clears countyId. Any other name is stored as countyId and clears areaId.
                    if (area.endsWith(getString(R.string.str_area))) {
                        areaId = counties.get(options1).get(option2).get(options3).getId();
                        countyId = 0;
                    } else {
                        countyId = counties.get(options1).get(option2).get(options3).getId();
                        areaId = 0;
                    }

                    // When the province and city names are equal, the two-part format leaves the
                    // city out.
                    if (province.equals(city)) {
                        addressText.setText(String.format(getString(R.string.str_format_address1), province, area));
                    } else {
                        addressText.setText(String.format(getString(R.string.str_format_address), province, city, area));
                    }
                }
            });
        }
        pickerView.show();
    }

    public void initViews() {
        ((TextView) findViewById(R.id.tv_title)).setText(getString(R.string.str_business_apply));
        ((TextView) findViewById(R.id.tv_left)).setOnClickListener(clickListener);
        scrollView = findViewById(R.id.scrollView);
        nameInput = findViewById(R.id.et_business_name);
        classificationText = findViewById(R.id.tv_classification);
        classificationLayout = findViewById(R.id.rly_classification);
        classificationLayout.setOnClickListener(clickListener);
        addressText = findViewById(R.id.tv_address);
        addressLayout = findViewById(R.id.rly_address);
        addressLayout.setOnClickListener(clickListener);
        detailAddressInput = findViewById(R.id.et_detail_address);
        linkmanInput = findViewById(R.id.et_name);
        phoneInput = findViewById(R.id.et_contact);
        nextButton = findViewById(R.id.tv_next);
        nextButton.setOnClickListener(clickListener);

        // Runs last because it writes into the views looked up above.
        fillFromBusiness();
    }

    public void initData() {
        regionHelper = new RegionTreeBuilder(this);
        businessInfo = (BusinessVo)getIntent().getSerializableExtra("businessInfo");

        // 监听键盘是否打开，如果打开，并且输入框被遮住，就滚动屏幕，将光标暴露出来
        KeyboardWatcher helper = new KeyboardWatcher(this);
        helper.setKeyboardListener(new KeyboardWatcher.KeyboardListener() {
            @Override
            public void onKeyboardChanged(boolean isShow, int height) {
                if (isShow) {
                    View focusView = getWindow().getDecorView().findFocus();
                    int[] loc = new int[2];
                    focusView.getLocationOnScreen(loc);
                    // This is the room left between the top of the focused field and the keyboard.
                    // Example: screen 1920, keyboard 800 and field top 1000 give a bottom of 120.
                    // With 150dp equal to 450px, that is under the limit, so the view scrolls down
                    // by 330.
                    final int bottom = DeviceUtil.getScreenHeight(BusinessApplyActivity.this) - height - loc[1];
                    if (bottom < DeviceUtil.dp2px(BusinessApplyActivity.this, 150)) {
                            // The scroll is posted instead of run inside the keyboard callback, so
                            // it happens on a later pass of the message loop.
                            handler.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0,  scrollView.getScrollY() + DeviceUtil.dp2px(BusinessApplyActivity.this, 150) - bottom);
                            }
                        });
                    }
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the category request is handled here. A cancelled pick leaves the current
        // classification as it was.
        if (requestCode == 6 && resultCode == RESULT_OK) {
                businessGroup = (BusinessGroupVo) data.getSerializableExtra("businessGroup");
                if (businessGroup != null) {
                    classificationText.setText(businessGroup.getName());
                }
            }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_business_apply);
        initData();
        initViews();
    }
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Listeners
    ///////////////////////////////////////////////////////////////////////////////////////////////
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // One listener serves all four clickable views and dispatches on the view id.
            switch (view.getId()) {
                case R.id.tv_next:
                    submit();
                    break;
                case R.id.rly_classification:
                    openCategoryPicker();
                    break;
                case R.id.rly_address:
                    showRegionPicker();
                    break;
                case R.id.tv_left:
                    //返回
                    closePage();
                    break;
            }
        }
    };

    /**
     * The success and failure what codes of the region request, which ApplyHandler switches on.
     */
    private static final int REQUEST_TYPE_GET_REGIONS = 7;
    private static final int REQUEST_TYPE_GET_REGIONS_ERROR = 8;

    /**
     * Created when the field is initialised, so it exists before initData posts to it or
     * loadRegions passes it to ApiService.
     */
    private ApplyHandler handler = new ApplyHandler(this);

    private static class ApplyHandler extends WeakHandler<BusinessApplyActivity> {

        public ApplyHandler(BusinessApplyActivity owner) {
            super(owner);
        }

        @Override
        public void onMessage(BusinessApplyActivity owner, Message msg) {
            // Any other what code is ignored.
            switch (msg.what) {
                case REQUEST_TYPE_GET_REGIONS:
                    owner.handleRegionsResult(msg);
                    break;
                case REQUEST_TYPE_GET_REGIONS_ERROR:
                    owner.onRegionLoadError();
                    break;
            }
        }
    }
}
