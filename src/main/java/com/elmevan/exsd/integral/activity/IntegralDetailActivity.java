/*
 * Shows the user's integral records as a paged, pull-to-refresh list with summary totals, and
 * switches between merchant and member layouts based on a stored business-mode preference.
 * requestData sends the current page through IntegralRequester, and IntegralHandler sends the
 * reply to handleResult or showError. handleResult appends records to dataList, which
 * IntegralAdapter also holds, then updates the totals and redraws. businessMode is read once in
 * onCreate; it sets which header layout is visible and whether each row shows its second integral
 * value. The page and totalPage fields are shared between the swipe listeners and the reply
 * handling.
 */
package com.elmevan.exsd.integral.activity;

import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.aspsine.swipetoloadlayout.OnLoadMoreListener;
import com.aspsine.swipetoloadlayout.OnRefreshListener;
import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.elmevan.exsd.R;
import com.elmevan.exsd.common.activity.base.BaseActivity;
import com.elmevan.exsd.common.util.DeviceUtil;
import com.elmevan.exsd.common.util.DateUtil;
import com.elmevan.exsd.common.util.WeakHandler;
import com.elmevan.exsd.common.util.Logger;
import com.elmevan.exsd.common.util.PrefsUtil;
import com.elmevan.exsd.common.util.RequestParams;
import com.elmevan.exsd.common.util.StringUtil;
import com.elmevan.exsd.common.view.LoadDataView;
import com.elmevan.exsd.common.vo.BaseVo;
import com.elmevan.exsd.integral.api.IntegralRequester;
import com.elmevan.exsd.integral.vo.IntegralListVo;
import com.elmevan.exsd.integral.vo.IntegralVo;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class IntegralDetailActivity extends BaseActivity implements View.OnClickListener {

    private ListView listView;
    private IntegralAdapter adapter;
    /**
     * The same list object is passed to IntegralAdapter, so clearing or adding here changes what
     * the adapter shows after notifyDataSetChanged.
     */
    private List<IntegralListVo> dataList;
    /**
     * Page sent in the next request. Refresh and retry reset it to 1, and load-more increments it.
     */
    private int page = 1;
    /**
     * Updated from each successful reply and compared with page to decide whether load-more may
     * fetch more.
     */
    private int totalPage = 1;

    private SwipeToLoadLayout swipeLayout;
    private TextView totalIntegralView, totalIntegralEView, titleView, jiliTotalView;

    private LoadDataView loadDataView;
    private IntegralHandler handler = new IntegralHandler(this);
    private Gson gson;
    private LinearLayout merchantLayout, memberLayout;
    /**
     * Read once in onCreate, so a change to the stored preference takes effect only when the
     * activity is created again.
     */
    private boolean businessMode;
    private TextView jiliTitleView;
    public static int integralType = -1;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_integral_detail);
        // Must be read before initView, because updateLayoutByMode at the end of initView uses it.
        businessMode = PrefsUtil.getBoolean(this, "isBusinessMode");
        gson = new Gson();
        // Must exist before initView, which hands this exact list to the adapter.
        dataList = new ArrayList<>();
        initView();
        // initView runs first so the views and adapter exist before initData starts the first
        // request.
        initData();

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_left:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void initView() {
        loadDataView = findViewById(R.id.fly_status);
        swipeLayout = findViewById(R.id.swipe_to_loadlayout);
        swipeLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Turns load-more back on in case the last-page check turned it off, then restarts
                // at page 1.
                setLoadMoreState(true);
                page = 1;
                requestData();
            }
        });
        // Retry from the error or empty view goes through refreshData, which makes the list
        // visible again before requesting.
        loadDataView.setLoadingView(swipeLayout, new LoadDataView.RetryListener() {
            @Override
            public void onRetry() {
                refreshData();
            }
        });
        swipeLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                setLoadMoreState(false);
                requestData();
            }
        });
        swipeLayout.setRefreshEnabled(true);
        swipeLayout.setRefreshing(true);
        TextView leftBtnView = findViewById(R.id.tv_left);
        leftBtnView.setOnClickListener(this);
        totalIntegralView = findViewById(R.id.tv_e_total_integral);
        titleView = findViewById(R.id.tv_title);
        titleView.setText(getString(R.string.str_integral_detail));
        listView = findViewById(R.id.swipe_target);
        adapter = new IntegralAdapter(dataList);
        listView.setAdapter(adapter);
        // With totalPage 4 and page 4, load-more is switched off; with page 2, page becomes 3 and
        // that page is fetched.
        swipeLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                if (page == totalPage) {
                    setLoadMoreState(false);
                } else {
                    page++;
                    requestData();

                }
            }
        });
        jiliTotalView = findViewById(R.id.tv_jili_e_total_integral);
        totalIntegralEView = findViewById(R.id.tv_e_totals_integral);
        merchantLayout = findViewById(R.id.lly_shangjia);
        memberLayout = findViewById(R.id.lly_huiyuan);
        jiliTitleView = findViewById(R.id.tv_jili_title);
        updateLayoutByMode();
    }

    @Override
    public void initData() {
        // Sends the first page-1 request right after the views are set up.
        requestData();
    }

    private void refreshData() {
        swipeLayout.setVisibility(View.VISIBLE);
        loadDataView.setVisibility(View.GONE);
        swipeLayout.setRefreshing(true);
        page = 1;
        requestData();
    }

    public void requestData( ) {
        if (DeviceUtil.isNetworkAvailable(this)) {
            // The nested TypeToken keeps the full generic type, so the reply is decoded into the
            // BaseVo, IntegralVo, IntegralListVo layering that handleResult expects.
            Type type = new TypeToken<BaseVo<IntegralVo<IntegralListVo>>>() {
            }.getType();
            IntegralRequester.getInstance().requestIntegralRecords(handler, buildParams(),
                    225301, 225302, type);
        } else {
            // When offline, nothing is sent and the no-network view is shown instead.
            loadDataView.showNoNetwork();
        }
    }

    private RequestParams buildParams() {
        // Sends the current page with a fixed page size of 20. If put throws, the exception is
        // only logged and the params built so far are returned.
        RequestParams params = new RequestParams(this);
        try {
            params.put("page", page);
            params.put("pageSize", 20);
        } catch (Exception e) {
            Logger.debug("IntegralDetailActivity", e.toString());
        }

        return params;
    }

    private void showIntegralSummary(IntegralVo<IntegralListVo> vo) {
        // integralA is written to two views, likely one in each mode layout, and integralB to the
        // merchant-only total.
        totalIntegralView.setText("" + StringUtil.formatAmount(vo.getIntegralA()));
        totalIntegralEView.setText("" + StringUtil.formatAmount(vo.getIntegralA()));
        jiliTotalView.setText("" + StringUtil.formatAmount(vo.getIntegralB()));
    }

    private void stopRefreshing() {
        swipeLayout.setRefreshing(false);
        swipeLayout.setLoadingMore(false);
    }

    /**
     * Sets both the spinner and the ability to load more, so passing false also blocks further
     * load-more gestures.
     */
    private void setLoadMoreState(boolean state) {
        swipeLayout.setLoadingMore(state);
        swipeLayout.setLoadMoreEnabled(state);
    }

    /**
     * Holds a reference to the activity's dataList, so the activity changes the data and this
     * adapter only renders it.
     */
    class IntegralAdapter extends BaseAdapter {

        List<IntegralListVo> items = new ArrayList<>();

        public IntegralAdapter(List<IntegralListVo> items) {
            this.items = items;
        }

        public IntegralListVo getIntegralItem(int position) {
            return items != null ? items.get(position) : null;
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return getIntegralItem(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            IntegralViewHolder viewHolder;
            if (convertView == null) {
                convertView = View.inflate(IntegralDetailActivity.this, R.layout.item_list_integral_detail, null);
                viewHolder = new IntegralViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (IntegralViewHolder) convertView.getTag();
            }
            IntegralListVo mItem = items.get(position);
            // createTime is parsed without a null check, so it must be a numeric string; otherwise
            // parseLong throws while the row is drawn.
            long createTime = Long.parseLong(mItem.getCreateTime());
            viewHolder.dateView.setText(DateUtil.formatUnixTime(createTime, "MM-dd"));
            viewHolder.sellerView.setText(mItem.getSellerCode());
            viewHolder.buyerView.setText(mItem.getBuyersCode());
            viewHolder.productView.setText(mItem.getShoppName());
            viewHolder.integralView.setText(StringUtil.formatAmount(StringUtil.formatAmount(mItem.getIntegralValue())));
            // The extra integral value appears only in business mode, and shows as empty when the
            // record has none.
            if (businessMode) {
                viewHolder.jiliIntegralView.setText(mItem.getIntegralValueE() == null ? "" : "" + StringUtil.formatAmount(StringUtil.formatAmount(mItem.getIntegralValueE())));
                viewHolder.jiliIntegralView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.jiliIntegralView.setVisibility(View.GONE);
            }
            viewHolder.sourceView.setText(mItem.getIntegralSource());
            return convertView;
        }

        class IntegralViewHolder {

            private TextView dateView, buyerView, sellerView, productView, integralView, sourceView, jiliIntegralView;

            public IntegralViewHolder(View view) {
                dateView = view.findViewById(R.id.tv_jiesuan_date);
                sellerView = view.findViewById(R.id.tv_seller_id);
                buyerView = view.findViewById(R.id.tv_buyer_id);
                productView = view.findViewById(R.id.tv_product_name);
                integralView = view.findViewById(R.id.tv_e_integral);
                sourceView = view.findViewById(R.id.tv_from_where);
                jiliIntegralView = view.findViewById(R.id.tv_jili_e_integral);
            }
        }
    }

    private void showError() {
        stopRefreshing();
        loadDataView.showLoadFailed();
    }

    private void handleResult(Message msg) {
        // Both spinners stop first, whatever the outcome, so a failed reply does not leave the
        // list in the loading state.
        stopRefreshing();
        BaseVo<IntegralVo<IntegralListVo>> response = (BaseVo<IntegralVo<IntegralListVo>>) msg.obj;
        if (response == null) {
            loadDataView.showLoadFailed();
        } else if ("10000".equals(response.getCode())) {
            IntegralVo<IntegralListVo> integralVo = response.getData();
            Logger.info("资金", "21313++++++++++++++" + integralVo.toString());
            // The paging data sits one level down, inside the IntegralVo's own data field.
            totalPage = integralVo.getData().getTotalPage();
            // A page-1 reply replaces the list; later pages are appended. For example, pages 1 and
            // 2 of 20 each give 40 rows.
            if (page == 1) {
                dataList.clear();
            }
            List<IntegralListVo> integralDetails = integralVo.getData().getList();
            dataList.addAll(integralDetails);
            if (dataList.size() == 0) {
                loadDataView.showNoData();
            }
            // The totals come from the latest reply, so each page also refreshes the summary at
            // the top.
            showIntegralSummary(integralVo);
            adapter.notifyDataSetChanged();
        } else {
            loadDataView.showLoadFailed();
        }
    }

    /**
     * Sends each message to the activity handed in by WeakHandler. The two what-codes match those
     * passed in requestData, and other codes are ignored.
     */
    private static class IntegralHandler extends WeakHandler<IntegralDetailActivity> {
        public IntegralHandler(IntegralDetailActivity owner) {
            super(owner);
        }

        @Override
        public void onMessage(IntegralDetailActivity activity, Message msg) {
            switch (msg.what) {
                case 225301:
                    activity.handleResult(msg);
                    break;
                case 225302:
                    activity.showError();
                    break;
            }
        }
    }

    /**
     * Business mode shows the merchant header and the extra integral title; otherwise only the
     * member header is shown.
     */
    private void updateLayoutByMode() {
        if (businessMode) {
            jiliTitleView.setVisibility(View.VISIBLE);
            memberLayout.setVisibility(View.GONE);
            merchantLayout.setVisibility(View.VISIBLE);
        } else {
            jiliTitleView.setVisibility(View.GONE);
            merchantLayout.setVisibility(View.GONE);
            memberLayout.setVisibility(View.VISIBLE);
        }
    }

}
