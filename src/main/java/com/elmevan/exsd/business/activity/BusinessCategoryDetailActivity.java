/*
 * Shows one shop's detail screen. The header holds the shop's name, address, phone and cover
 * image. A left list shows commodity groups, a right list shows the products of the selected
 * group, and tapping a product opens a centered popup that pages through its images with dot
 * indicators. onCreate reads the shop id from the intent, builds the views and requests the
 * detail; BusinessApi answers through ResponseHandler, which dispatches on the message codes that
 * each request passes in. A successful detail fills the header and groups and then requests the
 * first group's products. The lists groups, products and images are shared between the adapters,
 * click listeners and response handlers, and groupId must be set before each product request.
 */
package com.elmevan.exsd.business.activity;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elmevan.exsd.R;
import com.elmevan.exsd.business.api.BusinessApi;
import com.elmevan.exsd.business.vo.BusinessGroupVo;
import com.elmevan.exsd.business.vo.BusinessProductVo;
import com.elmevan.exsd.business.vo.BusinessSimpleVo;
import com.elmevan.exsd.common.activity.base.BaseActivity;
import com.elmevan.exsd.common.dialog.ConfirmDialog;
import com.elmevan.exsd.common.dialog.LoadingDialog;
import com.elmevan.exsd.common.util.DeviceUtil;
import com.elmevan.exsd.common.util.ImageOptions;
import com.elmevan.exsd.common.util.Logger;
import com.elmevan.exsd.common.util.RequestParams;
import com.elmevan.exsd.common.util.StringUtil;
import com.elmevan.exsd.common.util.ToastUtil;
import com.elmevan.exsd.common.util.WeakHandler;
import com.elmevan.exsd.common.view.LoadDataView;
import com.elmevan.exsd.common.vo.BaseListVo;
import com.elmevan.exsd.common.vo.BaseVo;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * The list fields below are created once in initData and then only cleared and refilled, so the
 * adapters built in initViews keep pointing at the same lists.
 */
public class BusinessCategoryDetailActivity extends BaseActivity {

    private ListView menuList;
    private ListView infoList;
    private PopupWindow popupWindow;
    private LinearLayout phoneLayout;//商家电话block
    private LinearLayout containerLayout;//容器布局
    private TextView titleView, locationView, phoneView, noDataView;//商家名称、信息、电话
    private ImageView coverView;
    /**
     * Backs GroupAdapter; replaced wholesale by each successful detail response.
     */
    private List<BusinessGroupVo> groups;
    private List<BusinessProductVo> products;
    /**
     * Image attachments of the most recently tapped product; ImagePagerAdapter and the dot row of
     * the popup both read this list.
     */
    private List<BusinessProductVo.CommodityAffixEntityListBean> images;
    /**
     * Rebuilt on every popup, one dot per entry in images at the same index, so PageChangeListener
     * can map a page position straight to a dot.
     */
    private List<View> dotViews;
    private GroupAdapter groupAdapter;
    private ProductAdapter productAdapter;
    private View rootView;
    private LoadingDialog loadingDialog;
    private ConfirmDialog confirmDialog;
    private LoadDataView loadDataView;
    /**
     * Receives API results by message code; the WeakHandler base is given this activity as host
     * and calls onMessage with it.
     */
    private ResponseHandler handler = new ResponseHandler(this);
    private String shopPhone;//商家电话
    /**
     * Holds -1 when the intent has no "shopsId" extra, and that value is then sent unchanged in
     * both requests.
     */
    private int shopId;
    /**
     * Read by buildProductParams, so it has to be assigned before requestProducts is called.
     */
    private int groupId;
    /**
     * Starts at 0, so the first group row is highlighted when the detail response requests the
     * first group's products.
     */
    private int selectedMenuIndex;


    /**
     * Shared by the back button and the phone block; the phone block gets it only after a
     * successful detail response.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.lly_back:
                    finish();
                    break;
                case R.id.lly_phone:
                    showCallConfirm("商家电话", shopPhone, "拨打");
                    break;
            }
        }
    };

    private static class ResponseHandler extends WeakHandler<BusinessCategoryDetailActivity> {

        public ResponseHandler(BusinessCategoryDetailActivity host) {
            super(host);
        }

        @Override
        public void onMessage(BusinessCategoryDetailActivity host, Message msg) {
            // These codes are the success and failure codes that requestDetail and requestProducts
            // pass to BusinessApi, so each pair must stay in step with those calls.
            switch (msg.what) {
                case 393221:
                    host.handleDetailResponse(msg);
                    break;
                case 393222:
                    host.handleDetailError();
                    break;
                case 225360:
                    host.handleProductResponse(msg);
                    break;
                case 225361:
                    host.handleProductError();
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_business_category_detail);

        initData();

        initViews();
    }

    public void initData() {
        // Falls back to -1 when the extra is missing.
        shopId = getIntent().getIntExtra("shopsId", -1);
        products = new ArrayList<>();
        groups = new ArrayList<>();
        images = new ArrayList<>();
    }

    //设置屏幕背景透明效果
    public void setWindowAlpha(float bgAlpha) {
        // Changes the alpha of the whole activity window: the product popup sets 0.5 when shown
        // and its dismiss listener sets 1.0 again.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha;
        getWindow().setAttributes(lp);
    }

    public void initViews() {
        // The window's own view is used only as the anchor passed to showAtLocation.
        rootView = getWindow().getDecorView();

        RelativeLayout layout = findViewById(R.id.rll_parent);
        // The header height is 60% of the screen width. For example, a 1080 px wide screen gives
        // 648 px.
        int height = (int) (DeviceUtil.getScreenWidth(this) * 0.6);
        layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));

        LinearLayout backLayout = findViewById(R.id.lly_back);
        backLayout.setOnClickListener(clickListener);

        phoneLayout = findViewById(R.id.lly_phone);
        titleView = findViewById(R.id.tv_pager_title);
        locationView = findViewById(R.id.tv_location);
        phoneView = findViewById(R.id.tv_phone);
        coverView = findViewById(R.id.iv_cover);
        containerLayout = findViewById(R.id.lly_container);
        noDataView = findViewById(R.id.tv_no_data);

        loadDataView = findViewById(R.id.fly_status);
        // On retry the content container is made visible again and the whole detail request runs
        // once more.
        loadDataView.setLoadingView(containerLayout, new LoadDataView.RetryListener() {
            @Override
            public void onRetry() {
                containerLayout.setVisibility(View.VISIBLE);
                requestDetail();
            }
        });
        requestDetail();

        menuList = findViewById(R.id.listView_menu);
        groupAdapter = new GroupAdapter();
        menuList.setAdapter(groupAdapter);
        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping the group that is already selected does nothing, so it does not send a
                // second identical product request.
                if (selectedMenuIndex != position) {
                    groupAdapter.notifyDataSetChanged();
                    // groupId is set before requestProducts because buildProductParams reads it
                    // when the request is built.
                    groupId = groups.get(position).getId();//获取组id
                    requestProducts();
                    selectedMenuIndex = position;
                }
            }
        });


        infoList = findViewById(R.id.listView_info);
        productAdapter = new ProductAdapter();
        infoList.setAdapter(productAdapter);
        infoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // images is refilled with the tapped product's attachments before the popup is
                // built, because the dot row and the pager adapter read it during
                // showProductPopup.
                images.clear();
                images.addAll(products.get(position).getCommodityAffixEntityList());
                String name = products.get(position).getCommodityName();
                float price = products.get(position).getPrice();
                showProductPopup(rootView, name, price);
            }
        });

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //监听手机返回键
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Left menu adapter over groups; the row at selectedMenuIndex is drawn with a white background
     * and all other rows with the lighter gray.
     */
    class GroupAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public GroupAdapter() {
            inflater = LayoutInflater.from(BusinessCategoryDetailActivity.this);
        }

        @Override
        public int getCount() {
            return groups.size();
        }

        @Override
        public Object getItem(int position) {
            return groups.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (null == convertView) {
                holder = new ViewHolder();
                // A new row is inflated only when no recycled view is given; recycled rows reuse
                // the ViewHolder kept in their tag.
                convertView = inflater.inflate(R.layout.item_list_business_cate_title, null);
                holder.titleView = convertView.findViewById(R.id.tv_title);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (selectedMenuIndex == position) {
                convertView.setBackgroundColor(getResources().getColor(R.color.color_ffffff));
            } else {
                convertView.setBackgroundColor(getResources().getColor(R.color.color_f4f5f7));
            }
            holder.titleView.setText(groups.get(position).getGroupName());

            return convertView;
        }

    }

    /**
     * Right list adapter over products, showing name, formatted price and the first image
     * attachment as the thumbnail.
     */
    class ProductAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public ProductAdapter() {
            inflater = LayoutInflater.from(BusinessCategoryDetailActivity.this);
        }

        @Override
        public int getCount() {
            return products.size();
        }

        @Override
        public Object getItem(int position) {
            return products.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            ViewHolder holder;
            if (null == convertView) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.item_list_business_cate_deta, null);
                holder.nameView = convertView.findViewById(R.id.tv_name);
                holder.priceView = convertView.findViewById(R.id.tv_price);
                holder.iconView = convertView.findViewById(R.id.iv_icon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.priceView.setText(StringUtil.formatAmount(products.get(position).getPrice()));
            holder.nameView.setText(products.get(position).getCommodityName());
            if (products.size() > 0) {
                // Uses the first attachment's file path as the row icon.
                String imgUrl = products.get(position).getCommodityAffixEntityList().get(0).getFilePath();
                ImageLoader.getInstance().displayImage(imgUrl, holder.iconView);
            }
            return convertView;
        }

    }

    /**
     * Shared by both list adapters: group rows fill only titleView, and product rows fill the
     * other three fields.
     */
    static class ViewHolder {
        TextView titleView;
        TextView nameView;
        TextView priceView;
        ImageView iconView;
    }


    //商品图片大图
    private void showProductPopup(View view, String name, float price) {
        View contentView = View.inflate(this, R.layout.item_business_popup, null);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int width = (int) (dm.widthPixels * 0.9);
        int height = dm.widthPixels;
        ViewPager viewPager = contentView.findViewById(R.id.viewPager);
        LinearLayout dotLayout = contentView.findViewById(R.id.dot_lly);
        TextView nameView = contentView.findViewById(R.id.tv_name);
        TextView priceView = contentView.findViewById(R.id.tv_price);

        nameView.setText(name);
        priceView.setText(StringUtil.formatAmount(price));

        // One 8 dp square dot with 5 dp side margins is added per image, and the first dot starts
        // selected to match pager page 0.
        dotViews = new ArrayList<>();
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(DeviceUtil.dp2px(this, 8f), DeviceUtil.dp2px(this, 8f));
        layoutParams.setMargins(DeviceUtil.dp2px(this, 5f), 0, DeviceUtil.dp2px(this, 5f), 0);
        for (int i = 0; i < images.size(); i++) {
            View dotView = new View(this);
            dotView.setBackgroundResource(R.drawable.selector_business_dot_bg);
            dotView.setLayoutParams(layoutParams);
            dotLayout.addView(dotView);
            dotViews.add(dotView);
        }
        dotViews.get(0).setSelected(true);

        viewPager.setAdapter(new ImagePagerAdapter());
        viewPager.addOnPageChangeListener(new PageChangeListener());

        // Any earlier popup is dismissed before the field is replaced, so its dismiss listener
        // restores the window alpha first.
        if (popupWindow != null) {
            popupWindow.dismiss();
        }

        popupWindow = new PopupWindow(this);
        popupWindow.setContentView(contentView);
        popupWindow.setWidth(width);
        popupWindow.setHeight(height);
        // A background drawable together with outside-touchable lets touches outside the popup
        // reach the interceptor below, which closes the popup on ACTION_OUTSIDE.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    popupWindow.dismiss();
                    return true;
                }
                return false;
            }
        });
        // Every close path (back key, outside touch, replacement by a new popup) goes through this
        // listener, so the window dimming is always undone.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setWindowAlpha(1.0f);
            }
        });
        // The popup is shown at the center of the window, and the rest of the window is then
        // dimmed to half alpha.
        popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
        setWindowAlpha(0.5f);
    }

    /**
     * Pages over images. Each page is a new center-cropped ImageView that is added to the
     * container and returned as the page key, so isViewFromObject compares by identity and
     * destroyItem removes that same view.
     */
    class ImagePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return images == null ? 0 : images.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(BusinessCategoryDetailActivity.this);
            imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            String imageUrl = images.get(position).getFilePath();
            ImageLoader.getInstance().displayImage(imageUrl, imageView, ImageOptions.bigDefaultOptions());
            container.addView(imageView);
            return imageView;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    /**
     * Moves the selected state from the previous dot to the new one. currentPage remembers the
     * last selected page, and both indexes are bounds-checked against dotViews before use.
     */
    class PageChangeListener implements ViewPager.OnPageChangeListener {

        private int currentPage = 0;

        // This method will be invoked when a new page becomes selected.
        @Override
        public void onPageSelected(int position) {
            if (currentPage < dotViews.size()) {
                dotViews.get(currentPage).setSelected(false);
            }
            if (position < dotViews.size()) {
                dotViews.get(position).setSelected(true);
            }
            currentPage = position;
        }

        // This method will be invoked when the current page is scrolled
        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {
        }

        // Called when the scroll state changes.
        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in and leaves it to the user to place
     * the call.
     */
    private void dialPhone(String phone) {
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Creates a new confirm dialog on each call; msg is both the text shown and the number dialed
     * on confirm, and both buttons dismiss the dialog.
     */
    private void showCallConfirm(String title, final String msg, String option) {
        confirmDialog = new ConfirmDialog(BusinessCategoryDetailActivity.this, title, msg);
        confirmDialog.setCancelText(getString(R.string.str_cancel));
        confirmDialog.setConfirmText(option);
        confirmDialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                dialPhone(msg);
                confirmDialog.dismiss();
            }

            @Override
            public void onCancel() {
                confirmDialog.dismiss();
            }
        });
        if (confirmDialog.isShowing()) {
            confirmDialog.dismiss();
        }
        confirmDialog.show();
    }

    //获取商家详细信息
    private void requestDetail() {
        // Without a network the status view shows no-network and no loading dialog is opened.
        if (!DeviceUtil.isNetworkAvailable(this)) {
            loadDataView.showNoNetwork();
            return;
        }
        showLoading();
        // The TypeToken keeps the generic type BaseVo<BusinessSimpleVo> so the API can parse the
        // response into it; the result arrives in handler under one of the two codes given.
        Type type = new TypeToken<BaseVo<BusinessSimpleVo>>() {
        }.getType();
        BusinessApi.getInstance().getShopDetail(handler, buildDetailParams(), 393221, 393222, type);
    }

    //商家详细信息
    private RequestParams buildDetailParams() {
        // If putting the id throws, the error is only logged and the params are still returned
        // without it.
        RequestParams params = new RequestParams(this);
        try {
            params.put("id", shopId);
        } catch (Exception e) {
            Logger.debug(BusinessCategoryDetailActivity.class.getSimpleName(), e.toString());
        }
        return params;
    }


    //请求失败返回
    private void handleDetailError() {
        hideLoading();
        loadDataView.showLoadFailed();
    }

    //详细信息请求成功返回
    private void handleDetailResponse(Message msg) {
        hideLoading();
        // A null body or any code other than "10000" shows the load-failed state and leaves the
        // header and groups as they were.
        BaseVo<BusinessSimpleVo> vo = (BaseVo<BusinessSimpleVo>) msg.obj;
        if (vo == null) {
            loadDataView.showLoadFailed();
        } else {
            if (!("10000".equals(vo.getCode()))) {
                loadDataView.showLoadFailed();
                return;
            }
            shopPhone = vo.getData().getShopsLinkphone();
            //商家地址信息、电话
            locationView.setText(vo.getData().getShopsAddress());
            phoneView.setText(shopPhone);
            titleView.setText(vo.getData().getShopsName());
            ImageLoader.getInstance().displayImage(vo.getData().getFacadePhoto(), coverView, ImageOptions.bigDefaultOptions());
            //电话可点击
            phoneLayout.setOnClickListener(clickListener);


            groups.clear();
            groups.addAll(vo.getData().getCommodityGroupEntitylist());
            groupAdapter.notifyDataSetChanged();
            // With no groups the method stops here, and the product list keeps whatever it held
            // before; otherwise the first group's products are requested.
            if (groups.size() == 0) {//组不为空，默认请求第一组商品
                return;
            }
            groupId = groups.get(0).getId();
            requestProducts();
        }
    }

    /**
     * 商品列表
     */
    private void requestProducts() {
        // This request does not open the loading dialog, but both product handlers call
        // hideLoading, which only dismisses a dialog left from the detail request.
        if (!DeviceUtil.isNetworkAvailable(this)) {
            loadDataView.showNoNetwork();
            return;
        }
        Type type = new TypeToken<BaseListVo<BusinessProductVo>>() {
        }.getType();
        BusinessApi.getInstance().listCommodities(handler, buildProductParams(),
                225360, 225361, type);
    }

    private RequestParams buildProductParams() {

        RequestParams params = new RequestParams(this);
        try {
            params.put("shopsId", shopId);
            params.put("groupId", groupId);
            // Sends the shop and group ids plus a fixed status value; as in buildDetailParams, a
            // failing put is only logged.
            params.put("status", "3");
        } catch (Exception e) {
            Logger.debug(BusinessCategoryDetailActivity.class.getSimpleName(), e.toString());
        }

        return params;
    }


    //商品列表(失败)
    private void handleProductError() {
        hideLoading();
        loadDataView.showLoadFailed();
    }

    //商品列表(成功)
    private void handleProductResponse(Message msg) {
        hideLoading();
        // Unlike the detail handler, a null body here shows a server-error toast instead of the
        // load-failed view.
        BaseListVo<BusinessProductVo> vo = (BaseListVo<BusinessProductVo>) msg.obj;
        if (vo == null) {
            ToastUtil.show(BusinessCategoryDetailActivity.this, R.string.str_server_error);
        } else {
            if (!("10000".equals(vo.getCode()))) {
                loadDataView.showLoadFailed();
                return;
            }
            products.clear();
            products.addAll(vo.getData().getList());
            // An empty result hides the list and shows the no-data text; a non-empty one does the
            // reverse before the adapter is refreshed.
            if (products.size() == 0) {
                noDataView.setVisibility(View.VISIBLE);
                infoList.setVisibility(View.GONE);
            } else {
                infoList.setVisibility(View.VISIBLE);
                noDataView.setVisibility(View.GONE);
            }
            productAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The dialog is created lazily on first use and then reused for later loads.
     */
    private void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
        loadingDialog.show();
    }

    /**
     * Does nothing if showLoading has never run, which is possible when only product requests have
     * been sent.
     */
    private void hideLoading() {
        if (loadingDialog == null) {
            return;
        }
        loadingDialog.dismiss();
    }
}
