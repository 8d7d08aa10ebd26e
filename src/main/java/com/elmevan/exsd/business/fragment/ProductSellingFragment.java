/*
 * Shows one shop's products with status "3" in a paged list with pull-to-refresh and load-more,
 * and lets the user pick items in a manage mode to take them off shelf in bulk or move them into a
 * group. Each network call goes through BusinessApi with this fragment's ProductHandler and a pair
 * of success and failure message codes, and the handler sends each reply to the matching callback.
 * The products list is shared by the adapter and the loaders, while currentPage and totalPages
 * drive paging. Selected ids come from the adapter listener and feed both batch requests, and each
 * successful batch request reloads the list from page 1.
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
import com.elmevan.exsd.business.adapter.ShopGroupAdapter;
import com.elmevan.exsd.business.activity.BusinessEditProductActivity;
import com.elmevan.exsd.business.adapter.ProductAdapter;
import com.elmevan.exsd.business.api.BusinessApi;
import com.elmevan.exsd.business.vo.BusinessGroupVo;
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
 * 商品上架界面
 */

public class ProductSellingFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Created only once, so later onCreateView calls reuse the inflated layout; initViews still
     * looks up every view and builds a new adapter each time.
     */
    private View rootView;
    private ListView listView;
    private SwipeToLoadLayout swipeLayout;
    private LinearLayout groupLayout;
    private LinearLayout offShelfLayout;

    private LoadDataView loadDataView;


    public ProductAdapter productAdapter;
    /**
     * Created in initData and handed to ProductAdapter in initViews; replies change it in place
     * and then notify the adapter.
     */
    private List<BusinessProductVo> products;

    public LinearLayout managerButton;
    /**
     * Replaced with the adapter's list on each onSelectedIdsChanged callback; both batch requests
     * send it as a comma-separated string.
     */
    private List<String> selectedIds = new ArrayList<>();

    public LinearLayout managerLayout;
    private TextView offShelfText;
    private TextView groupText;

    /**
     * Page number starting at 1, sent as "page". Refresh, retry and successful batch operations
     * reset it to 1, and load-more increments it.
     */
    public int currentPage = 1;
    /**
     * Taken from every successful product reply; load-more stops once currentPage reaches it.
     */
    private int totalPages = 1;
    private ProductHandler handler = new ProductHandler(this);
    private RelativeLayout managerContainer;

    private ConfirmDialog dialog;

    //分组列表数据
    private List<BusinessGroupVo> groups;

    //当前选中的分组id
    private int selectedGroupId;

    /**
     * Sends replies on by msg.what. Each pair of codes is the success and failure codes given to
     * one BusinessApi call in this class (product list, off-shelf, group list, group update). Any
     * other code is ignored.
     */
    private static class ProductHandler extends WeakHandler<ProductSellingFragment> {

        public ProductHandler(ProductSellingFragment owner) {
            super(owner);
        }

        @Override
        public void onMessage(ProductSellingFragment owner, Message msg) {
            switch (msg.what) {
                case 225333:
                    owner.onProductsLoaded(msg);
                    break;
                case 225334:
                    owner.onProductsLoadFailed();
                    break;
                case 225361:
                    owner.onOffShelfResult(msg);
                    break;
                case 225362:
                    owner.onOffShelfFailed();
                    break;
                case 225335:
                    owner.onGroupsLoaded(msg);
                    break;
                case 225336:
                    owner.onGroupsLoadFailed();
                    break;
                case 225363:
                    owner.onUpdateGroupResult(msg);
                    break;
                case 225364:
                    owner.onUpdateGroupFailed();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Optional; when set, it receives "3" whenever the manage button is tapped.
     */
    private ManagerListener managerListener;

    private int shopId;
    /**
     * 是否处于管理模式
     */
    public boolean managing = false;

    /**
     * Lets the host react to the manage button; it gets the same "3" status string that is used
     * for the product query.
     */
    public interface ManagerListener {
        void onManagerClick(String status);
    }

    /**
     * Stores the shop id under "shopsId", which onCreate reads back. Build the fragment through
     * this factory so that getArguments() is not null in onCreate.
     */
    public static ProductSellingFragment newInstance(int shopsId){
        Bundle bundle=new Bundle();
        bundle.putInt("shopsId",shopsId);
        ProductSellingFragment productSellingFragment=new ProductSellingFragment();
        productSellingFragment.setArguments(bundle);
        return productSellingFragment;
    }
    /**
     * Shows the list and the manage bar first, so an earlier failure or no-data state is cleared
     * before the reply decides. A null reply or any code other than "10000" shows the failure view
     * and hides the manage bar again. On success, page 1 replaces the rows and later pages append:
     * with a page size of 10, page 2 of 3 adds up to 10 rows to the first 10.
     */
    private void onProductsLoaded(Message message){
        stopRefreshing();
        managerContainer.setVisibility(View.VISIBLE);
        swipeLayout.setVisibility(View.VISIBLE);
        BaseListVo<BusinessProductVo> productListVo = (BaseListVo<BusinessProductVo>) message.obj;
        if (productListVo == null) {
            loadDataView.showLoadFailed();
            managerContainer.setVisibility(View.GONE);
            return;
        }

        if ("10000".equals(productListVo.getCode())) {
            ListVo<BusinessProductVo> listVo = productListVo.getData();
            totalPages = listVo.getTotalPage();
            if (currentPage == 1) {
                products.clear();
            }
            products.addAll(listVo.getList());
            Logger.info("product","获取到prodcuts集合大小     "+products.size());
            // Checked after the append, so this branch shows no-data only when the combined list
            // is still empty.
            if (products == null || products.size() == 0) {
                loadDataView.showNoData();
                managerContainer.setVisibility(View.GONE);
            }
            productAdapter.notifyDataSetChanged();

        } else {
            loadDataView.showLoadFailed();
            managerContainer.setVisibility(View.GONE);
        }
    }
    @Override
   public void onCreate(@Nullable Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Read once here and sent as "shopsId" in every product query.
        shopId=getArguments().getInt("shopsId");
    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_product_selling, container, false);
        }

        // initData must run before initViews, because the adapter is built over the products list
        // that initData creates. In the other order the adapter would get null.
        initData();
        initViews();
        return rootView;
    }
    public void initViews() {
        loadDataView = rootView.findViewById(R.id.fly_status);

        managerContainer = rootView.findViewById(R.id.rly_manager);

        managerButton = rootView.findViewById(R.id.btn_manager);
        managerButton.setOnClickListener(this);

        managerLayout = rootView.findViewById(R.id.lly_manager_product);

        offShelfLayout = rootView.findViewById(R.id.lly_xiajia_product);
        offShelfLayout.setOnClickListener(this);

        groupLayout = rootView.findViewById(R.id.lly_groupa_to);
        groupLayout.setOnClickListener(this);

        offShelfText = rootView.findViewById(R.id.tv_xiajia_product);

        groupText = rootView.findViewById(R.id.tv_groupa_to);



        listView = rootView.findViewById(R.id.swipe_target);
        // The tapped position indexes products directly, because the adapter is built over the
        // same list and no header views are added. The whole product and its status go to the edit
        // screen.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                Intent intent=new Intent(getContext(),BusinessEditProductActivity.class);
                intent.putExtra("productId",products.get(position));
                intent.putExtra("type",products.get(position).getStatus());
                startActivity(intent);

            }
        });

        swipeLayout = rootView.findViewById(R.id.swipe_to_loadlayout);
        // The retry action on the status view restarts loading from page 1.
        loadDataView.setLoadingView(swipeLayout, new LoadDataView.LoadDataViewListener() {
            @Override
            public void onRetry() {
                reloadFromStart();
            }
        });
        // Load-more is switched on again first, because reaching the last page turns it off, and
        // then page 1 is requested.
        swipeLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                setLoadingState(true);
                currentPage = 1;
                loadProducts();
            }
        });
        swipeLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // At the last page the spinner stops and load-more is turned off until the next
                // refresh. For example, with totalPages 2 and page 2 shown, pulling up requests
                // nothing.
                if (currentPage == totalPages) {
                    setLoadingState(false);
                    return;
                }

                currentPage++;
                loadProducts();
            }
        });
        swipeLayout.setRefreshEnabled(true);
        swipeLayout.setLoadMoreEnabled(true);


        // Shares the products list and uses the same "3" status string as the query.
        productAdapter = new ProductAdapter(getContext(), products,"3");
        productAdapter.setListener(new ProductAdapter.ProductAdapterListener() {
            @Override
            public void onSelectCountChanged(int count) {
                // Counts that arrive outside manage mode are ignored, so the action buttons change
                // only while managing.
                if (managing) {
                    updateActionButtons(count);
                }
            }

            @Override
            public void onSelectedIdsChanged(List<String> selectedIds) {
                // Keeps the adapter's own list reference, so the ids read later by the batch
                // requests are whatever the adapter holds at that moment.
                ProductSellingFragment.this.selectedIds=selectedIds;
                Logger.info("photo","selectedProductIds.toString().replace(\"[\",\"\").replace(\"]\",\"\")"+selectedIds.toString().replace("[","").replace("]",""));


            }
        });

        listView.setAdapter(productAdapter);


        //先显示刷新开始状态
        swipeLayout.setRefreshing(true);
    }

    public void setManagerListener(ManagerListener listener) {
        this.managerListener = listener;
    }



    /**
     * Makes new empty lists each time the view is created and starts a group request. onResume
     * also calls loadGroups, so groups are requested in both places when the screen first appears.
     */
    public void initData() {
        groups=new ArrayList<BusinessGroupVo>();
        products = new ArrayList<BusinessProductVo>();
        //加载或刷新商品分组
        loadGroups();
    }

    /**
     * Without a network it shows the no-network view and hides the manage bar instead of sending a
     * request. The TypeToken gives the parser the full generic reply type, and the reply comes
     * back as onProductsLoaded or onProductsLoadFailed.
     */
    public void loadProducts() {
        if (DeviceUtil.isNetworkAvailable(getContext())) {
            Type type = new TypeToken<BaseListVo<BusinessProductVo>>() {
            }.getType();
            BusinessApi.getInstance().listCommodityItems(handler, buildProductParams(), 225333, 225334, type);
        } else {
            //提示网络异常
            loadDataView.showNoNetwork();
            managerContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // The manage button tells the host and then enters manage mode. The off-shelf and group
        // layouts open dialogs. updateActionButtons disables those two layouts when nothing is
        // selected, so their clicks only arrive when there is a selection.
        switch (v.getId()) {
            case R.id.btn_manager:
                if (null != managerListener) {
                    managerListener.onManagerClick("3");
                }
                enterManagerMode();
                break;
            case R.id.lly_xiajia_product:
                showConfirmDialog(getString(R.string.str_hint), getString(R.string.str_is_sure_xiajia_selected_product));
                break;
            case R.id.lly_groupa_to:
                //商品分组
                showGroupDialog(getString(R.string.str_shop_group));
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        loadGroups();
    }
    /**
     * Fills the dialog list from the groups list loaded by onGroupsLoaded. Tapping a row
     * highlights it and records selectedGroupId, and confirm sends that id. The field keeps its
     * value between dialogs, so confirming without tapping a row sends the last chosen id, or 0 if
     * no row has been chosen yet.
     */
    private void showGroupDialog(String title){
        dialog=new ConfirmDialog(getContext(),title,222);
        ListView listView=dialog.findViewById(R.id.list_view);
        Button confirmButton=dialog.findViewById(R.id.btn_msg_confirm);
        confirmButton.setTextColor(getResources().getColor(R.color.color_212a32));
        Logger.info("group","分组列表的数据"+groups.toString());
        final ShopGroupAdapter adapter=new ShopGroupAdapter(getContext(),groups);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.setSelectedPosition(position);
                selectedGroupId = groups.get(position).getId();
            }
        });

        listView.setAdapter(adapter);
        dialog.setCancelText(getString(R.string.str_cancel));
        dialog.setConfirmText(getString(R.string.str_confirm));
        dialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                updateProductGroup(selectedGroupId);
            }

            @Override
            public void onCancel() {
                dialog.dismiss();
            }
        });
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog.show();
    }

    /**
     * The message string goes through Html.fromHtml, so markup in the string resource is shown
     * styled. Confirm sends the off-shelf request for the current selection.
     */
    private void showConfirmDialog(String title, String message) {
        dialog = new ConfirmDialog(getContext(), title, Html.fromHtml(message));
        Button confirmButton=dialog.findViewById(R.id.btn_msg_confirm);
        confirmButton.setTextColor(getResources().getColor(R.color.color_212a32));
        dialog.setCancelText(getString(R.string.str_cancel));
        dialog.setConfirmText(getString(R.string.str_confirm));
        dialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                submitOffShelf();
            }

            @Override
            public void onCancel() {
                dialog.dismiss();
            }
        });
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog.show();
    }

    /**
     * Sets the load-more spinner and whether load-more is allowed together. Refresh uses true and
     * the last page uses false.
     */
    private void setLoadingState(boolean enableLoadMore) {
        swipeLayout.setLoadingMore(enableLoadMore);
        swipeLayout.setLoadMoreEnabled(enableLoadMore);
    }

    /**
     * Sends the selected ids with the chosen group id; the reply goes to onUpdateGroupResult or
     * onUpdateGroupFailed. Without a network the user only sees a toast.
     */
    private void updateProductGroup(int groupId){
        if (DeviceUtil.isNetworkAvailable(getContext())) {
            Type type = new TypeToken<BaseVo>() {
            }.getType();
            Logger.info("product","获取到的分组名称   "+groupId);
            BusinessApi.getInstance().batchGroupCommodities(handler, buildGroupParams(groupId), 225363, 225364, type);
        } else {
            //提示网络异常
            ToastUtil.show(MyApplication.getInstance(), R.string.str_internet_error);
        }
    }

    /**
     * On "10000" the list reloads from page 1 so the moved products show up to date. Other codes
     * show the server's message, and a null reply shows the generic server error.
     */
    private void onUpdateGroupResult(Message msg){
        BaseVo baseVo = (BaseVo) msg.obj;
        if (baseVo == null) {
            ToastUtil.show(MyApplication.getInstance(), R.string.str_server_error);
            return;
        }

        if ("10000".equals(baseVo.getCode())) {
            //刷新列表
            currentPage = 1;
            loadProducts();
            ToastUtil.show(MyApplication.getInstance(), R.string.str_product_update_group);

        } else {
            ToastUtil.show(MyApplication.getInstance(), baseVo.getMsg());
        }
    }

    private void onUpdateGroupFailed(){
        ToastUtil.show(MyApplication.getInstance(), R.string.str_server_error);
    }

    /**
     * List.toString gives "[12, 15]"; removing the brackets and spaces turns it into "12,15". If
     * put throws, the error is only logged and the params are returned as they are.
     */
    private RequestParams buildGroupParams(int groupId){
        RequestParams params = new RequestParams(getContext());
        try {

            params.put("ids", selectedIds.toString().replace("[","").replace("]","").replace(" ",""));
            params.put("groupId", groupId);

        } catch (Exception e) {
            Logger.debug("ProductSellingFragment", e.toString());
        }
        return params;

    }
    /**
     * Requests the groups with no parameters; the reply comes back through the 225335 and 225336
     * codes.
     */
    private void loadGroups(){
        if (DeviceUtil.isNetworkAvailable(getContext())) {

            Type type = new TypeToken<BaseListVo<BusinessGroupVo>>() {
            }.getType();
            BusinessApi.getInstance().listCommodityGroups(handler, null, 225335, 225336, type);
        } else {
            //提示网络异常
            ToastUtil.show(MyApplication.getInstance(), R.string.str_internet_error);

        }
    }
    /**
     * On success the groups list is refilled in place, but only when data is present. If data is
     * null, the previous groups stay. Entries with id 0 are removed, and i is decremented after
     * each removal so the next entry is not skipped: ids [0, 0, 5] become [5]. Other codes show
     * the server's message.
     */
    private void onGroupsLoaded(Message msg){
        BaseListVo<BusinessGroupVo> baseListVo = (BaseListVo<BusinessGroupVo>) msg.obj;
        if (baseListVo == null) {
            ToastUtil.show(MyApplication.getInstance(), R.string.str_server_error);
            return;
        }

        if ("10000".equals(baseListVo.getCode())) {
            ListVo<BusinessGroupVo> listVo = baseListVo.getData();
            if (listVo != null) {

                groups.clear();
                for (int i = 0; i < listVo.getList().size(); i++) {
                    if (listVo.getList().get(i).getId() == 0) {
                        listVo.getList().remove(i--);
                    }
                }
                groups.addAll(listVo.getList());

            }

        } else {
            ToastUtil.show(MyApplication.getInstance(), baseListVo.getMsg());
        }
    }
    private void onGroupsLoadFailed() {
        ToastUtil.show(MyApplication.getInstance(), R.string.str_server_error);
    }

    /**
     * 提交下架商品选择内容
     */
    private void submitOffShelf() {
        // The reply goes to onOffShelfResult or onOffShelfFailed; without a network only a toast
        // is shown.
        if (DeviceUtil.isNetworkAvailable(getContext())) {

            Type type = new TypeToken<BaseVo>() {
            }.getType();
            BusinessApi.getInstance().batchOfflineCommodities(handler, buildOffShelfParams(), 225361, 225362, type);
        } else {
            //提示网络异常
            ToastUtil.show(MyApplication.getInstance(), R.string.str_internet_error);

        }

    }

    /**
     * Sends the same comma-separated id format as buildGroupParams; a failing put is only logged.
     */
    private RequestParams buildOffShelfParams() {
        RequestParams params = new RequestParams(getContext());
        try {

            params.put("ids", selectedIds.toString().replace("[","").replace("]","").replace(" ",""));
            Logger.info("product","商品下架提交的参数"+params.toString());
        } catch (Exception e) {
            Logger.debug("ProductSellingFragment", e.toString());
        }
        return params;
    }

    private void onOffShelfResult(Message msg) {
        BaseVo baseVo = (BaseVo) msg.obj;
        // A null reply shows the generic server error and keeps the current list and selection.
        if (baseVo == null) {
            ToastUtil.show(MyApplication.getInstance(), R.string.str_server_error);
            return;
        }

        if ("10000".equals(baseVo.getCode())) {
            //通知商品上架刷新
            ToastUtil.show(MyApplication.getInstance(), R.string.str_product_xiajia_suceess);
            // On success the product list is reloaded from page 1 and the adapter's state is reset
            // through refresh.
            currentPage = 1;
            loadProducts();
            productAdapter.refresh(false,true);
        } else {
            ToastUtil.show(MyApplication.getInstance(), baseVo.getMsg());
        }
    }

    private void onOffShelfFailed() {
        ToastUtil.show(MyApplication.getInstance(), R.string.str_server_error);
    }

    /**
     * Turns on manage mode in the adapter and replaces the manage button with the action bar. The
     * buttons are then set from the adapter's current selectedCount, because count callbacks were
     * ignored before managing was set.
     */
    private void enterManagerMode() {
        managing = true;
        productAdapter.setManaging(managing);
        managerLayout.setVisibility(View.VISIBLE);
        managerButton.setVisibility(View.GONE);
        updateActionButtons(productAdapter.selectedCount);
    }

    /**
     * One or more selected items makes both actions active with the accent colour. Zero greys them
     * out and disables them, which also stops their clicks.
     */
    private void updateActionButtons(int selectedCount) {
        if (selectedCount > 0) {
            offShelfText.setTextColor(getResources().getColor(R.color.color_4e92e6));
            groupText.setTextColor(getResources().getColor(R.color.color_4e92e6));
            offShelfLayout.setEnabled(true);
            groupLayout.setEnabled(true);
        } else {
            offShelfText.setTextColor(getResources().getColor(R.color.color_aaafb6));
            groupText.setTextColor(getResources().getColor(R.color.color_aaafb6));
            offShelfLayout.setEnabled(false);
            groupLayout.setEnabled(false);
        }
    }


    //下拉刷新商品加载失败
    private void onProductsLoadFailed() {
        // Stops both spinners because the failed request may have come from either refresh or
        // load-more, then shows the failure view with retry and hides the manage bar.
        stopRefreshing();
        loadDataView.showLoadFailed();
        managerContainer.setVisibility(View.GONE);
    }



    /**
     * The page size is fixed at 10, so the totalPage in the reply is counted in pages of 10. Any
     * put failure is only logged.
     */
    private RequestParams buildProductParams(){
        RequestParams params=new RequestParams(getContext());
        try{
            params.put("shopsId",shopId);//商家id
            Logger.info("photo","拿到商家id的参数   "+shopId);
            params.put("status","3");//商品状态
            params.put("page",currentPage);//当前第几页
            params.put("pageSize",10);//每页返回多少条数据
        }catch (Exception e){
            Logger.debug("ProductSellingFragment",e.toString());
        }
        return params;

    }
    /**
     * Clears both refresh and load-more, because a single reply handler serves both kinds of
     * request.
     */
    private void stopRefreshing(){
        swipeLayout.setRefreshing(false);
        swipeLayout.setLoadingMore(false);
    }
    /**
     * Used by the retry action: it brings the list back into view, hides the status view, shows
     * the refresh spinner and reloads from page 1.
     */
    private void reloadFromStart(){
        swipeLayout.setVisibility(View.VISIBLE);
        loadDataView.setVisibility(View.GONE);
        swipeLayout.setRefreshing(true);
        currentPage=1;
        loadProducts();

    }
}
