/*
 * Shows one shop's products for list status "4" in a paged pull-to-refresh list, and lets the user
 * select products and delete them in one batch. loadProducts posts shopsId, status, page and
 * pageSize through BusinessApi.listCommodityItems. CheckFailHandler passes the reply to
 * handleProductList, or a failure to handleListError. Refresh, load more, retry, resume and a
 * successful delete each reset or advance currentPage before calling loadProducts. In manage mode
 * the adapter reports the selected IDs, the delete button opens a confirm dialog, and confirming
 * posts those IDs through batchDeleteCommodities, whose reply reaches handleDeleteResult.
 */
package com.elmevan.exsd.business.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aspsine.swipetoloadlayout.OnLoadMoreListener;
import com.aspsine.swipetoloadlayout.OnRefreshListener;
import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.elmevan.exsd.R;
import com.elmevan.exsd.application.MyApplication;
import com.elmevan.exsd.business.activity.BusinessEditProductActivity;
import com.elmevan.exsd.business.adapter.ProductAdapter;
import com.elmevan.exsd.business.api.BusinessApi;
import com.elmevan.exsd.business.vo.BusinessProductVo;
import com.elmevan.exsd.common.dialog.ConfirmDialog;
import com.elmevan.exsd.common.fragment.base.BaseFragment;
import com.elmevan.exsd.common.util.DeviceUtil;
import com.elmevan.exsd.common.util.Logger;
import com.elmevan.exsd.common.util.RequestParams;
import com.elmevan.exsd.common.util.ToastUtil;
import com.elmevan.exsd.common.util.WeakHandler;
import com.elmevan.exsd.common.view.LoadDataView;
import com.elmevan.exsd.common.vo.BaseListVo;
import com.elmevan.exsd.common.vo.BaseVo;
import com.elmevan.exsd.common.vo.ListVo;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * 审核未通过的商品列表
 */
public class ProductCheckFailFragment extends BaseFragment implements View.OnClickListener {

    private View rootView;
    private LoadDataView statusView;
    public ProductAdapter adapter;//商品适配器
    private SwipeToLoadLayout swipeLayout;//下拉刷新
    private List<BusinessProductVo> products;//商品列表

    private ListView listView;
    /**
     * Read from the shopsId argument in onCreate and sent as shopsId with each list request.
     */
    private int shopId;
    private LinearLayout deleteLayout;//商品删除布局

    private LinearLayout listingLayout;
    private TextView listingText;
    private TextView deleteText;

    private ConfirmDialog confirmDialog;

    public LinearLayout managerButton;//管理按钮
    public LinearLayout managerProductLayout;//商品管理布局

    private RelativeLayout managerLayout;
    private ProductSellingFragment.ManagerListener managerListener;
    /**
     * Page sent with the next list request, counted from 1. Page 1 replaces the list, and higher
     * pages append to it.
     */
    public int currentPage = 1;
    /**
     * Taken from the last successful reply. Load more stops once currentPage equals it.
     */
    private int totalPage = 1;
    /**
     * Dispatches both the list replies and the delete replies.
     */
    private CheckFailHandler handler = new CheckFailHandler(this);
    /**
     * Set by enterManageMode. While true, selection changes reported by the adapter recolor and
     * enable the action buttons.
     */
    public boolean managing = false;
    /**
     * Replaced by the adapter's list in onSelectedIdsChanged and read when the delete parameters
     * are built.
     */
    private List<String> selectedIds = new ArrayList<>();


    public static ProductCheckFailFragment newInstance(int shopId) {
        Bundle bundle = new Bundle();
        // The key must match the one onCreate reads back into shopId.
        bundle.putInt("shopsId", shopId);
        ProductCheckFailFragment fragment = new ProductCheckFailFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    //分发网络请求结果
    private static class CheckFailHandler extends WeakHandler<ProductCheckFailFragment> {

        public CheckFailHandler(ProductCheckFailFragment owner) {
            super(owner);
        }

        /**
         * Codes must match those passed in loadProducts (225333/225334) and requestDelete
         * (225365/225366). Any other code is ignored.
         */
        @Override
        public void onMessage(ProductCheckFailFragment owner, Message msg) {
            switch (msg.what) {
                case 225333:
                    owner.handleProductList(msg);
                    break;
                case 225334:
                    owner.handleListError();
                    break;
                case 225365:
                    owner.handleDeleteResult(msg);
                    break;
                case 225366:
                    owner.showServerError();
                    break;
            }
        }
    }



    private void handleProductList(Message msg) {
        stopRefreshing();
        // The manager bar and list are shown first, then hidden again below when the reply is
        // missing, unsuccessful or empty.
        managerLayout.setVisibility(View.VISIBLE);
        swipeLayout.setVisibility(View.VISIBLE);
        // msg.obj has the type built from the TypeToken in loadProducts. A null value is treated
        // as a failed load.
        BaseListVo<BusinessProductVo> baseListVo = (BaseListVo<BusinessProductVo>) msg.obj;
        if (baseListVo == null) {
            statusView.showLoadFailed();
            managerLayout.setVisibility(View.GONE);
            return;
        }
        // Only code "10000" counts as success. Any other code shows the load-failed view.
        if ("10000".equals(baseListVo.getCode())) {
            ListVo<BusinessProductVo> data = baseListVo.getData();
            totalPage = data.getTotalPage();

            // Page 1 replaces the list. For example, after two pages of ten items, a refresh
            // clears all 20 items before adding the new first page.
            if (currentPage == 1) {
                products.clear();
            }
            products.addAll(data.getList());
            Logger.info("product","获取到prodcuts集合大小     "+products.size());
            // An empty result shows the no-data view and hides the manager bar. The adapter is
            // still notified so the cleared list is drawn.
            if (products == null||products.size()==0) {
                statusView.showNoData();
                managerLayout.setVisibility(View.GONE);
            }
            adapter.notifyDataSetChanged();
        } else {
            statusView.showLoadFailed();
            managerLayout.setVisibility(View.GONE);
        }
    }

    /**
     * A new dialog is built on every call. Confirm runs requestDelete, which posts to
     * batchDeleteCommodities. Cancel only dismisses the dialog.
     */
    private void showConfirmDialog(String title, String message) {
        confirmDialog = new ConfirmDialog(getContext(), title,
                Html.fromHtml(message));
        Button okButton = confirmDialog.findViewById(R.id.btn_msg_confirm);
        okButton.setTextColor(getResources().getColor(R.color.color_212a32));
        confirmDialog.setCancelText(getString(R.string.str_cancel));
        confirmDialog.setConfirmText(getString(R.string.str_confirm));
        confirmDialog.setListener(
                new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onConfirm() {

                        requestDelete(); //调用删除接口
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

    private void setLoadMoreState(boolean loading) {
        // One flag drives both calls. True, used on refresh, marks load more as running and
        // re-enables it. False, used on the last page, stops it and turns it off until the next
        // refresh.
        swipeLayout.setLoadingMore(loading);
        swipeLayout.setLoadMoreEnabled(loading);
    }

    private void setActionsEnabled(int selectedCount) {
        // Any selection, for example one item of five, gives both actions the active color and
        // enables them. Zero selected gives the inactive color and disables them.
        if (selectedCount > 0) {
            deleteText.setTextColor(getResources()
                    .getColor(R.color.color_4e92e6));
            listingText.setTextColor(getResources()
                    .getColor(R.color.color_4e92e6));
            listingLayout.setEnabled(true);
            deleteLayout.setEnabled(true);
        } else {
            deleteText.setTextColor(getResources()
                    .getColor(R.color.color_aaafb6));
            listingText.setTextColor(getResources()
                    .getColor(R.color.color_aaafb6));
            listingLayout.setEnabled(false);
            deleteLayout.setEnabled(false);
        }
    }

    private void handleDeleteResult(Message msg) {
        BaseVo base = (BaseVo) msg.obj;
        // A null reply is reported as a server error and leaves the list as it is.
        if (base == null) {
            ToastUtil.show(MyApplication.getInstance(), R.string.str_server_error);
        } else if ("10000".equals(base.getCode())) {
            ToastUtil.show(MyApplication.getInstance(), R.string.str_product_delete_group);
            // On success the list is reloaded from page 1, so deleted products drop out, and the
            // adapter is refreshed.
            currentPage = 1;
            loadProducts();
            adapter.refresh(false, true);


        } else {
            // Otherwise the server's own message is shown.
            ToastUtil.show(MyApplication.getInstance(), base.getMsg());
        }
    }
    private void handleListError() {
        stopRefreshing();
        statusView.showLoadFailed();
        managerLayout.setVisibility(View.GONE);
    }

    private RequestParams buildListParams() {
        RequestParams params = new RequestParams(getContext());
        try {
            // Status "4" selects this list. It is the same value given to the adapter and to the
            // manager listener.
            params.put("shopsId", this.shopId);
            Logger.info("photo","拿到商家id的参数   "+shopId);
            params.put("status", "4");
            params.put("page", currentPage);

            params.put("pageSize", 10);
        } catch (Exception e) {
            Logger.debug("ProductSelledFragment", e.toString());
        }

        return params;
    }



    /**
     * 停止刷新
     */
    private void stopRefreshing() {
        swipeLayout.setRefreshing(false);
        swipeLayout.setLoadingMore(false);
    }


    //重新加载数据
    private void reloadFromStart() {
        // Used by the status view's retry. It hides that view and shows the list before starting
        // again from page 1.
        swipeLayout.setVisibility(View.VISIBLE);
        statusView.setVisibility(View.GONE);
        swipeLayout.setRefreshing(true);
        currentPage = 1;
        loadProducts();
    }

    private void enterManageMode() {
        managing = true;
        adapter.setManaging(managing);
        managerProductLayout.setVisibility(View.VISIBLE);
        managerButton.setVisibility(View.GONE);
        // The buttons are set from the adapter's current count right away, because the listener
        // reports only later changes.
        setActionsEnabled(adapter.selectedCount);
    }

    private void requestDelete() {
        // Without a network, no request is sent and only a toast is shown.
        if (DeviceUtil.isNetworkAvailable(getContext())) {
            Type resultType = new TypeToken<BaseVo>() {
            }.getType();
            BusinessApi.getInstance().batchDeleteCommodities(handler, buildDeleteParams(), 225365,
                    225366, resultType);
        } else {
            ToastUtil.show(MyApplication.getInstance(), R.string.str_internet_error);
        }
    }

    private RequestParams buildDeleteParams() {
        RequestParams params = new RequestParams(getContext());
        try {
            // The list's text form is flattened into a comma-separated string. IDs "12" and "15"
            // print as "[12, 15]" and are sent as "12,15".
            params.put("ids", selectedIds.toString().replace("[", "").replace("]", "").replace(" ",""));
            Logger.info("product","商品下架提交的参数"+params.toString());

        } catch (Exception e) {
            Logger.debug("ProductSelledFragment", e.toString());
        }
        return params;
    }

    private void showServerError() {
        ToastUtil.show(MyApplication.getInstance(), R.string.str_server_error);
    }


    //初始化控件
    public void initViews(){
        statusView = rootView.findViewById(R.id.fly_status);
        managerLayout = rootView.findViewById(R.id.rly_manager);
        managerButton = rootView.findViewById(R.id.btn_manager);
        managerButton.setOnClickListener(this);
        managerProductLayout = rootView.findViewById(R.id.lly_manager_product);
        deleteLayout = rootView.findViewById(R.id.lly_delete_product);
        deleteLayout.setOnClickListener(this);
        listingLayout = rootView.findViewById(R.id.lly_shangjia_product);
        listingLayout.setVisibility(View.GONE);
        listingText = rootView.findViewById(R.id.tv_shangjia_product);
        deleteText = rootView.findViewById(R.id.tv_delete_product);
        listView = rootView.findViewById(R.id.swipe_target);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getContext(), BusinessEditProductActivity.class);
                // The extra named productId carries the whole product object at the clicked
                // position, and type carries its status.
                intent.putExtra("productId",(products.get(position)));
                intent.putExtra("type",  products.get(position).getStatus());
                startActivity(intent);
            }
        });
        //下拉刷新
        swipeLayout = rootView.findViewById(R.id.swipe_to_loadlayout);
        // Retry from the load-failed or no-network view restarts from page 1.
        statusView.setLoadingView(swipeLayout, new LoadDataView.LoadDataViewListener() {
            @Override
            public void onRetry() {
                reloadFromStart();
            }
        });
        swipeLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh re-enables load more, which the last page may have turned off, and
                // restarts from page 1.
                setLoadMoreState(true);  //加载中状态
                currentPage = 1;
                loadProducts();
            }
        });
        swipeLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // With totalPage 3, the next two pulls load pages 2 and 3, and the third pull
                // turns load more off.
                if (currentPage == totalPage) {
                    setLoadMoreState(false);  //非加载状态
                } else {
                    currentPage++;
                    loadProducts();
                }
            }
        });
        swipeLayout.setRefreshEnabled(true);
        swipeLayout.setLoadMoreEnabled(true);
        adapter = new ProductAdapter(getContext(), products,"4");
        adapter.setListener(new ProductAdapter.ProductAdapterListener() {
            @Override
            public void onSelectCountChanged(int selectedCount) {
                if (managing) {
                    setActionsEnabled(selectedCount);
                }
            }

            @Override
            public void onSelectedIdsChanged(List<String> productIds) {
                // Keeps the copy the adapter hands over. buildDeleteParams reads it when the delete
                // is confirmed.
                selectedIds = productIds;
                Logger.info("photo","selectedProductIds.toString().replace(\"[\",\"\").replace(\"]\",\"\")"+selectedIds.toString().replace("[","").replace("]","") );
            }
        });
        listView.setAdapter(adapter);
        swipeLayout.setRefreshing(true); //设置刷新中
    }

    public void setManagerListener(ProductSellingFragment.ManagerListener listener) {
        this.managerListener = listener;
    }

    //初始化商品列表
    public void initProductList(){
        products = new ArrayList<BusinessProductVo>();
    }

    //加载数据
    public void loadProducts(){
        if (DeviceUtil.isNetworkAvailable(getContext())) {
            Type resultType = new TypeToken<BaseListVo<BusinessProductVo>>() {
            }.getType();
            BusinessApi.getInstance().listCommodityItems(handler, buildListParams(), 225333, 225334, resultType);
        } else {
            statusView.showNoNetwork();
            managerLayout.setVisibility(View.GONE);
        }
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_manager:  //点击管理
                // The listener is optional. It receives the same status string this list requests.
                if (managerListener != null) {
                    managerListener.onManagerClick("4");
                }
                enterManageMode();
                break;
            case R.id.lly_delete_product:  //点击删除
                    // Reached only through the delete layout, which setActionsEnabled disables
                    // while nothing is selected in manage mode.
                    showConfirmDialog(getString(R.string.str_hint),
                            getString(R.string.str_is_sure_delete_selected_product));

                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // shopsId is present only when the fragment was built through newInstance.
        shopId = getArguments().getInt("shopsId");
    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is reused, but initProductList and initViews still run each time, so a
        // recreated view gets a new empty list and a new adapter until the next load.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_product_sold_out, container, false);
        }
        initProductList();
        initViews();
        return rootView;
    }
    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the first display, from page 1.
        currentPage = 1;
        loadProducts();
    }
}
