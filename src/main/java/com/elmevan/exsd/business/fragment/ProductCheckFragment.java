/*
 * Shows one shop's products for list status "2" in a paged pull-to-refresh list. The only actions
 * are opening a product for editing or starting a new one. loadProducts posts shopsId, status,
 * page and pageSize through BusinessApi.listCommodityItems. CheckHandler passes the reply to
 * handleProductList, or a failure to handleListError. Refresh, load more, retry and onResume share
 * currentPage and totalPage, resetting or advancing currentPage before each request. Page 1
 * replaces the list, and later pages append to it.
 */
package com.elmevan.exsd.business.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.aspsine.swipetoloadlayout.OnLoadMoreListener;
import com.aspsine.swipetoloadlayout.OnRefreshListener;
import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.elmevan.exsd.R;
import com.elmevan.exsd.application.MyApplication;
import com.elmevan.exsd.business.activity.BusinessAddProductActivity;
import com.elmevan.exsd.business.activity.BusinessEditProductActivity;
import com.elmevan.exsd.business.adapter.ProductAdapter;
import com.elmevan.exsd.business.api.BusinessApi;
import com.elmevan.exsd.business.vo.BusinessProductVo;
import com.elmevan.exsd.common.fragment.base.BaseFragment;
import com.elmevan.exsd.common.util.DeviceUtil;
import com.elmevan.exsd.common.util.Logger;
import com.elmevan.exsd.common.util.RequestParams;
import com.elmevan.exsd.common.util.ToastUtil;
import com.elmevan.exsd.common.util.WeakHandler;
import com.elmevan.exsd.common.view.LoadDataView;
import com.elmevan.exsd.common.vo.BaseListVo;
import com.elmevan.exsd.common.vo.ListVo;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * 待审核
 */
public class ProductCheckFragment extends BaseFragment implements View.OnClickListener {

    private View rootView;
    private LoadDataView statusView;
    private ProductAdapter adapter;
    private SwipeToLoadLayout swipeLayout;
    private List<BusinessProductVo> products;
    private ListView listView;
    /**
     * Read from the shopsId argument in onCreate and sent with each list request.
     */
    private int shopId;
    private LinearLayout addLayout;//发布商品
    /**
     * Bound to the btn_manager view. This fragment only shows or hides it and attaches no click
     * handling.
     */
    private LinearLayout managerLayout;//商品管理

    public int currentPage = 1;
    /**
     * Updated from each successful reply. Load more stops when currentPage equals it.
     */
    private int totalPage = 1;

    /**
     * Receives the list replies under the codes that loadProducts passes.
     */
    private CheckHandler handler = new CheckHandler(this);


    public static ProductCheckFragment newInstance(int shopId) {
        Bundle bundle = new Bundle();
        bundle.putInt("shopsId", shopId);
        ProductCheckFragment fragment = new ProductCheckFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    //分发网络请求结果
    private static class CheckHandler extends WeakHandler<ProductCheckFragment> {

        public CheckHandler(ProductCheckFragment owner) {
            super(owner);
        }

        @Override
        public void onMessage(ProductCheckFragment owner, Message msg) {
            // Codes 225333 and 225334 must match the success and failure codes passed in
            // loadProducts. Any other code is ignored.
            switch (msg.what) {
                case 225333:
                    owner.handleProductList(msg);
                    break;
                case 225334:
                    owner.handleListError();
                    break;
            }
        }
    }

    private void handleProductList(Message msg) {
        stopRefreshing();
        managerLayout.setVisibility(View.VISIBLE);
        swipeLayout.setVisibility(View.VISIBLE);
        BaseListVo<BusinessProductVo> baseListVo = (BaseListVo<BusinessProductVo>) msg.obj;
        // A missing reply also shows a server-error toast before the load-failed view.
        if (baseListVo == null) {
            ToastUtil.show(MyApplication.getInstance(), R.string.str_server_error);
            statusView.showLoadFailed();
            managerLayout.setVisibility(View.GONE);
        } else if ("10000".equals(baseListVo.getCode())) {
            ListVo<BusinessProductVo> data = baseListVo.getData();
            totalPage = data.getTotalPage();
            // Page 1 replaces the list, and later pages are appended after the items already
            // shown.
            if (currentPage == 1) {
                products.clear();
            }
            products.addAll(data.getList());
            Logger.info("product","获取到prodcuts集合大小     "+products.size());
            // An empty result shows the no-data view but leaves the manager view visible.
            if (products == null||products.size()==0) {
                statusView.showNoData();
            }
            adapter.notifyDataSetChanged();

        } else {
            statusView.showLoadFailed();
            managerLayout.setVisibility(View.GONE);
        }
    }

    private void setLoadMoreState(boolean loading) {
        // True re-enables load more during a refresh. False, on the last page, turns it off until
        // the next refresh.
        swipeLayout.setLoadingMore(loading);
        swipeLayout.setLoadMoreEnabled(loading);
    }
    private void handleListError() {
        stopRefreshing();
        statusView.showLoadFailed();
        managerLayout.setVisibility(View.GONE);
    }

    private RequestParams buildListParams() {
        RequestParams params = new RequestParams(getContext());
        try {
            params.put("shopsId", this.shopId);
            // Status "2" selects this list and matches the value given to the adapter.
            params.put("status","2");
            Logger.info("photo","拿到商家id的参数   "+shopId);
            params.put("page", currentPage);

            params.put("pageSize", 10);
        } catch (Exception e) {
            Logger.debug("ProductCheckFragment", e.toString());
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
        swipeLayout.setVisibility(View.VISIBLE);
        statusView.setVisibility(View.GONE);
        swipeLayout.setRefreshing(true);
        currentPage = 1;
        loadProducts();
    }
    //打开发布商品
    private void openAddProduct(){
        Intent intent = new Intent(getContext(), BusinessAddProductActivity.class);
        // The add screen receives type "1".
        intent.putExtra("type","1");
        startActivity(intent);
    }

    //初始化控件
    public void initViews(){
        statusView = rootView.findViewById(R.id.fly_status);
        addLayout = rootView.findViewById(R.id.lly_add_product);
        managerLayout = rootView.findViewById(R.id.btn_manager);
        addLayout.setOnClickListener(this);
        listView = rootView.findViewById(R.id.swipe_target);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getContext(), BusinessEditProductActivity.class);
                // The productId extra carries the whole product object at the clicked position.
                intent.putExtra("productId",(products.get(position)));
                intent.putExtra("type",  products.get(position).getStatus());
                startActivity(intent);
            }
        });
        //下拉刷新
        swipeLayout = rootView.findViewById(R.id.swipe_to_loadlayout);
        statusView.setLoadingView(swipeLayout, new LoadDataView.LoadDataViewListener() {
            @Override
            public void onRetry() {
                reloadFromStart();
            }
        });
        swipeLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh restores load more, which the last page may have disabled, then reloads
                // page 1.
                setLoadMoreState(true);  //加载中状态
                currentPage = 1;
                loadProducts();
            }
        });
        swipeLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // With totalPage 3, the next two pulls load pages 2 and 3, and the third turns
                // load more off.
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
        adapter = new ProductAdapter(getContext(), products,"2");
        listView.setAdapter(adapter);
        swipeLayout.setRefreshing(true); //设置刷新中
    }


    //初始化商品列表
    public void initProductList(){
        products = new ArrayList<BusinessProductVo>();
    }

    //加载数据
    public void loadProducts(){
        // Without a network, nothing is sent and the no-network view is shown. Its retry calls
        // reloadFromStart.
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
            case R.id.lly_add_product:   //点击发布商品
                openAddProduct();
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
        // The inflated view is reused, but initProductList and initViews still run each time,
        // giving a new empty list and a new adapter.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_product_checking, container, false);
        }
        initProductList();
        initViews();
        return rootView;
    }
    @Override
    public void onResume() {
        super.onResume();
        // Loads on every resume, including the first display, from page 1.
        currentPage = 1;
        loadProducts();
    }
}
