/*
 * Shows a shop's products, requested with status "1", in a paged pull-to-refresh list, and lets
 * the user pick several of them to put on shelf or delete in one batch. Each request goes through
 * BusinessApi with a handler and a success code and a failure code. The handler routes each
 * response Message back to a handle or show method by its code. Those methods share the products
 * list, currentPage and totalPages, and a successful batch resets to page 1 and reloads. The
 * adapter reports the picked ids into selectedIds, and a confirm dialog must be accepted before
 * those ids are sent.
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
import com.elmevan.exsd.business.adapter.ProductAdapter;
import com.elmevan.exsd.business.activity.BusinessEditProductActivity;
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
 * Business product sold-out list fragment.
 */
public class ProductSelledFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Inflated once and reused on later onCreateView calls, though each call still rebuilds
     * products and the adapter.
     */
    private View rootView;
    private LoadDataView loadDataView;
    private SwipeToLoadLayout swipeLayout;
    /**
     * Backing list handed to the adapter; handleListResult changes it in place, so the adapter
     * sees the changes after notifyDataSetChanged.
     */
    private List<BusinessProductVo> products;
    private ListView listView;
    private int shopId;
    public ProductAdapter adapter;
    private RelativeLayout managerLayout;
    /**
     * One-based page sent as "page". Resume, refresh, retry and each successful batch set it back
     * to 1 before loading.
     */
    public int currentPage = 1;
    /**
     * Taken from the last successful list response; load-more stops once currentPage equals it.
     */
    private int totalPages = 1;
    private LinearLayout deleteLayout;
    private LinearLayout onShelfLayout;
    private TextView onShelfText;
    private TextView deleteText;
    /**
     * Within this class only enterManageMode assigns it. Until it is true, selection counts from
     * the adapter do not change the action buttons.
     */
    public boolean managing = false;
    public LinearLayout managerButton;
    public LinearLayout managerProductLayout;
    /**
     * Told "1" when the manage button is clicked, if one was set.
     */
    private ProductSellingFragment.ManagerListener managerListener;
    /**
     * Receives every API response this fragment requests, keyed by the message codes passed with
     * each call.
     */
    private ProductSelledHandler handler = new ProductSelledHandler(this);
    private ConfirmDialog mDialog;

    /**
     * Starts empty and is replaced by the list the adapter reports on each selection change.
     */
    private List<String> selectedIds = new ArrayList<>();

    /**
     * Stores the shop id under "shopsId", the key onCreate reads back.
     */
    public static ProductSelledFragment newInstance(int shopId) {
        Bundle args = new Bundle();
        args.putInt("shopsId", shopId);
        ProductSelledFragment fragment = new ProductSelledFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs the arguments bundle set by newInstance; a bundle without the key yields 0.
        this.shopId = getArguments().getInt("shopsId");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_product_sold_out, container, false);
        }

        // Must run before initViews, because the adapter is built around the products list.
        initProducts();
        initViews();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume reloads from page 1.
        currentPage = 1;
        loadProducts();
    }

    public void initViews() {
        loadDataView = rootView.findViewById(R.id.fly_status);
        managerLayout = rootView.findViewById(R.id.rly_manager);
        managerButton = rootView.findViewById(R.id.btn_manager);
        managerButton.setOnClickListener(this);
        managerProductLayout = rootView.findViewById(R.id.lly_manager_product);
        deleteLayout = rootView.findViewById(R.id.lly_delete_product);
        deleteLayout.setOnClickListener(this);
        onShelfLayout = rootView.findViewById(R.id.lly_shangjia_product);
        onShelfLayout.setOnClickListener(this);
        onShelfText = rootView.findViewById(R.id.tv_shangjia_product);
        deleteText = rootView.findViewById(R.id.tv_delete_product);

        listView = rootView.findViewById(R.id.swipe_target);
        // The position indexes products directly, and the product object and its status go to the
        // edit screen as extras.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getContext(), BusinessEditProductActivity.class);
                intent.putExtra("productId", products.get(position));
                intent.putExtra("type", products.get(position).getStatus());
                startActivity(intent);
            }
        });

        swipeLayout = rootView.findViewById(R.id.swipe_to_loadlayout);

        // Retry goes through reloadFromStart, which also makes the list visible again.
        loadDataView.setLoadingView(swipeLayout, new LoadDataView.RetryListener() {
            @Override
            public void onRetry() {
                reloadFromStart();
            }
        });

        swipeLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Re-enables load-more, which the listener below turns off once the last page has
                // been reached.
                setLoadMoreState(true);
                currentPage = 1;
                loadProducts();
            }
        });

        swipeLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // With totalPages 3, pages 1 and 2 each advance and request; at currentPage 3 the
                // indicator is stopped and load-more is disabled instead.
                if (currentPage == totalPages) {
                    setLoadMoreState(false);
                } else {
                    currentPage++;
                    loadProducts();
                }
            }
        });

        swipeLayout.setRefreshEnabled(true);
        swipeLayout.setLoadMoreEnabled(true);
        adapter = new ProductAdapter(getContext(), products, "1");

        adapter.setListener(new ProductAdapter.ProductAdapterListener() {
            @Override
            public void onSelectCountChanged(int count) {
                // Counts are ignored outside manage mode; enterManageMode reads the adapter's
                // count itself when it starts.
                if (managing) {
                    updateActionButtons(count);
                }
            }

            @Override
            public void onSelectedIdsChanged(List<String> ids) {
                // This keeps the copy the adapter hands over, and buildIdsParams reads it only
                // when a shelf or delete request is built.
                selectedIds = ids;
                Logger.info("photo", "selectedProductIds" + ".toString().replace(\"[\",\"\").replace(\"]\",\"\")" + ids.toString().replace("[", "").replace("]", ""));
            }
        });
        listView.setAdapter(adapter);
        // Shows the refresh spinner straight away; the data request comes from onResume.
        swipeLayout.setRefreshing(true);
    }

    public void setManagerListener(ProductSellingFragment.ManagerListener listener) {
        this.managerListener = listener;
    }

    public void initProducts() {
        products = new ArrayList<>();
    }

    /**
     * 商品上架
     */
    private void requestShelf() {
        // Without a network no request is sent, and only a toast is shown.
        if (DeviceUtil.isNetworkAvailable(getContext())) {
            Type type = new TypeToken<BaseVo>() {
            }.getType();
            // The two codes are handed back as msg.what: the first on a parsed response, the
            // second on failure.
            BusinessApi.getInstance().batchOnlineCommodities(handler, buildIdsParams(), 225367, 225368, type);
        } else {
            ToastUtil.show(MyApplication.getInstance(), R.string.str_internet_error);
        }
    }

    /**
     * buildListParams reads currentPage at call time, so callers set the page before calling this.
     */
    public void loadProducts() {
        if (DeviceUtil.isNetworkAvailable(getContext())) {
            Type type = new TypeToken<BaseListVo<BusinessProductVo>>() {
            }.getType();
            BusinessApi.getInstance().listCommodityItems(handler, buildListParams(), 225333, 225334, type);
        } else {
            // Offline, the no-network view replaces the list and the manage bar is hidden.
            loadDataView.showNoNetwork();
            managerLayout.setVisibility(View.GONE);
        }
    }

    private void handleListResult(Message msg) {
        // Stops both indicators, because either a refresh or a load-more may have started this
        // request.
        stopRefreshing();
        // The manage bar is shown first and hidden again below on failure or an empty result.
        managerLayout.setVisibility(View.VISIBLE);
        swipeLayout.setVisibility(View.VISIBLE);
        BaseListVo result = (BaseListVo) msg.obj;
        // A null body counts as a failed load.
        if (result == null) {
            loadDataView.showLoadFailed();
            managerLayout.setVisibility(View.GONE);
        } else if ("10000".equals(result.getCode())) {
            ListVo data = (ListVo) result.getData();
            totalPages = data.getTotalPage();
            // Page 1 replaces the list and later pages append. With pageSize 10, a refresh leaves
            // 10 items and one load-more brings the total to 20.
            if (currentPage == 1) {
                products.clear();
            }
            products.addAll(data.getList());
            Logger.info("product", "获取到prodcuts集合大小     " + products.size());
            // An empty list after merging shows the no-data view and hides the manage bar again.
            if (products == null || products.size() == 0) {
                loadDataView.showNoData();
                managerLayout.setVisibility(View.GONE);
            }
            adapter.notifyDataSetChanged();

        } else {
            loadDataView.showLoadFailed();
            managerLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Handles the failure code for list requests and keeps the same visible state as a failed
     * response.
     */
    private void showLoadError() {
        stopRefreshing();
        loadDataView.showLoadFailed();
        managerLayout.setVisibility(View.GONE);
    }

    /**
     * Always asks for status "1" with 10 items a page. An exception is only logged, so the params
     * go out with whatever was put before it.
     */
    private RequestParams buildListParams() {
        RequestParams params = new RequestParams(getContext());
        try {
            params.put("shopsId", shopId);
            Logger.info("photo", "拿到商家id的参数   " + shopId);
            params.put("status", "1");
            params.put("page", currentPage);
            params.put("pageSize", 10);
        } catch (Exception ex) {
            Logger.debug("ProductSelledFragment", ex.toString());
        }

        return params;
    }

    private void stopRefreshing() {
        swipeLayout.setRefreshing(false);
        swipeLayout.setLoadingMore(false);
    }

    /**
     * Hides the status view first so the list and its spinner are visible while the request runs.
     */
    private void reloadFromStart() {
        swipeLayout.setVisibility(View.VISIBLE);
        loadDataView.setVisibility(View.GONE);
        swipeLayout.setRefreshing(true);
        currentPage = 1;
        loadProducts();
    }

    /**
     * true both shows the load-more indicator and enables it; false stops and disables it.
     */
    private void setLoadMoreState(boolean state) {
        swipeLayout.setLoadingMore(state);
        swipeLayout.setLoadMoreEnabled(state);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_manager:
                // The listener is optional, and management mode starts whether or not it is set.
                if (managerListener != null) {
                    managerListener.onManagerClick("1");
                }
                enterManageMode();
                break;

            case R.id.lly_shangjia_product:
                // Both actions only open a confirm dialog; the request is sent from its confirm
                // callback.
                showShelfDialog(getString(R.string.str_hint), getString(R.string.str_is_sure_shangjia_selected_product));
                break;

            case R.id.lly_delete_product:
                showDeleteDialog(getString(R.string.str_hint), getString(R.string.str_is_sure_delete_selected_product));
                break;

            default:
                break;
        }
    }

    /**
     * 进入管理模式
     */
    private void enterManageMode() {
        // Passes the mode to the adapter, swaps the manage button for the action bar, and sets the
        // buttons from the adapter's current selection so they are right at once.
        managing = true;
        adapter.setManaging(managing);
        managerProductLayout.setVisibility(View.VISIBLE);
        managerButton.setVisibility(View.GONE);
        updateActionButtons(adapter.selectedCount);
    }

    /**
     * 是否显示是否上架的Dialog
     */
    private void showShelfDialog(String title, String content) {
        // Each call builds a new dialog and overwrites mDialog, so the isShowing check below
        // applies to this new instance.
        mDialog = new ConfirmDialog(getContext(), title, Html.fromHtml(content));
        Button confirmButton = mDialog.findViewById(R.id.btn_msg_confirm);
        confirmButton.setTextColor(getResources().getColor(R.color.color_212a32));

        mDialog.setCancelText(getString(R.string.str_cancel));
        mDialog.setConfirmText(getString(R.string.str_confirm));
        mDialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                requestShelf();
            }

            @Override
            public void onCancel() {
                mDialog.dismiss();
            }
        });
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }
        mDialog.show();
    }

    /**
     * 更新按钮状态的
     */
    private void updateActionButtons(int selectedNum) {
        // One or more selected items enable both actions in blue; zero greys both out and disables
        // them, so no empty batch can be confirmed.
        if (selectedNum > 0) {
            deleteText.setTextColor(getResources().getColor(R.color.color_4e92e6));
            onShelfText.setTextColor(getResources().getColor(R.color.color_4e92e6));
            onShelfLayout.setEnabled(true);
            deleteLayout.setEnabled(true);
        } else {
            deleteText.setTextColor(getResources().getColor(R.color.color_aaafb6));
            onShelfText.setTextColor(getResources().getColor(R.color.color_aaafb6));
            onShelfLayout.setEnabled(false);
            deleteLayout.setEnabled(false);
        }
    }

    /**
     * On success the toast is shown, page 1 is reloaded and the adapter is refreshed. On a null
     * body a generic server error is shown; on any other code the server's own message is shown.
     */
    private void handleShelfResult(Message msg) {
        BaseVo vo = (BaseVo) msg.obj;

        if (vo == null) {
            ToastUtil.show(MyApplication.getInstance(), R.string.str_server_error);
        } else if ("10000".equals(vo.getCode())) {
            ToastUtil.show(MyApplication.getInstance(), R.string.str_product_shangjia_group);
            currentPage = 1;
            loadProducts();
            adapter.refresh(false, true);
        } else {
            ToastUtil.show(MyApplication.getInstance(), vo.getMsg());
        }
    }

    /**
     * Failure code for the shelf request.
     */
    private void showShelfError() {
        ToastUtil.show(MyApplication.getInstance(), R.string.str_server_error);
    }

    /**
     * 是否显示删除对话框
     */
    private void showDeleteDialog(String title, String content) {
        // Built the same way as the shelf dialog, but confirming sends the delete request.
        mDialog = new ConfirmDialog(getContext(), title, Html.fromHtml(content));
        Button confirmButton = mDialog.findViewById(R.id.btn_msg_confirm);
        confirmButton.setTextColor(getResources().getColor(R.color.color_212a32));
        mDialog.setCancelText(getString(R.string.str_cancel));
        mDialog.setConfirmText(getString(R.string.str_confirm));
        mDialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                requestDelete();
            }

            @Override
            public void onCancel() {
                mDialog.dismiss();
            }
        });
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }
        mDialog.show();
    }

    /**
     * 删除请求
     */
    private void requestDelete() {
        // Same network check as requestShelf, with its own pair of message codes.
        if (DeviceUtil.isNetworkAvailable(getContext())) {
            Type type = new TypeToken<BaseVo>() {
            }.getType();
            BusinessApi.getInstance().batchDeleteCommodities(handler, buildIdsParams(), 225365, 225366, type);
        } else {
            ToastUtil.show(MyApplication.getInstance(), R.string.str_internet_error);
        }
    }

    /**
     * Follows the same three branches as handleShelfResult, with a delete toast on success.
     */
    private void handleDeleteResult(Message msg) {
        BaseVo vo = (BaseVo) msg.obj;

        if (vo == null) {
            ToastUtil.show(MyApplication.getInstance(), R.string.str_server_error);
        } else if ("10000".equals(vo.getCode())) {
            ToastUtil.show(MyApplication.getInstance(), R.string.str_product_delete_group);
            currentPage = 1;
            loadProducts();
            adapter.refresh(false, true);
        } else {
            ToastUtil.show(MyApplication.getInstance(), vo.getMsg());
        }
    }

    /**
     * Failure code for the delete request.
     */
    private void showDeleteError() {
        ToastUtil.show(MyApplication.getInstance(), R.string.str_server_error);
    }

    private RequestParams buildIdsParams() {
        RequestParams params = new RequestParams(getContext());
        try {

            // Turns the list's text form into comma-joined ids: ["12","15"] prints as "[12, 15]"
            // and becomes "12,15". An empty selection gives an empty string.
            params.put("ids", selectedIds.toString().replace("[", "").replace("]", "").replace(" ", ""));
            Logger.info("product", "商品下架提交的参数" + params.toString());
        } catch (Exception ex) {
            Logger.debug("ProductSelledFragment", ex.toString());
        }

        return params;
    }

    /**
     * As a static nested class it holds no implicit reference to the fragment. It reaches the
     * fragment through the WeakHandler's weak reference instead.
     */
    private static class ProductSelledHandler extends WeakHandler<ProductSelledFragment> {

        /**
         * The owner is passed to WeakHandler, which hands it back to onMessage.
         */
        public ProductSelledHandler(ProductSelledFragment owner) {
            super(owner);
        }

        /**
         * Three pairs of codes are matched, one pair each for list, shelf and delete. In each pair
         * the first goes to a handle method that reads msg.obj, and the second goes to an error
         * method that ignores it.
         */
        @Override
        public void onMessage(ProductSelledFragment productSelledFragment, Message msg) {
            // Success and failure codes passed along with each request
            switch (msg.what) {
                case 225333:
                    productSelledFragment.handleListResult(msg);
                    break;

                case 225334:
                    productSelledFragment.showLoadError();
                    break;

                case 225367:
                    productSelledFragment.handleShelfResult(msg);
                    break;

                case 225368:
                    productSelledFragment.showShelfError();
                    break;

                case 225365:
                    productSelledFragment.handleDeleteResult(msg);
                    break;
                case 225366:
                    productSelledFragment.showDeleteError();
                    break;

                // Codes not sent by this fragment are ignored.
                default:
                    break;
            }
        }
    }
}
