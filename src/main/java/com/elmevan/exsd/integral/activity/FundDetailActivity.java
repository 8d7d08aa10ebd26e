/*
 * Shows the user's fund transaction records as a paged, pull-to-refresh list that keeps only
 * certain source types. A swipe gesture or a retry calls requestData, which sends the current page
 * to IntegralRequester along with FundHandler and two message codes. FundHandler sends the reply
 * back to handleResult or showError on the activity. handleResult appends the page to dataList,
 * rebuilds filteredList from it, and tells FundAdapter to redraw. The page and totalPage fields
 * are shared by the swipe listeners and the reply handling, so paging moves forward one page per
 * reply.
 */
package com.elmevan.exsd.integral.activity;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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
import com.elmevan.exsd.common.util.RequestParams;
import com.elmevan.exsd.common.util.StringUtil;
import com.elmevan.exsd.common.view.LoadDataView;
import com.elmevan.exsd.common.vo.BaseListVo;
import com.elmevan.exsd.common.vo.ListVo;
import com.elmevan.exsd.integral.api.IntegralRequester;
import com.elmevan.exsd.integral.vo.FundDetailVo;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * 资金明细界面
 */

public class FundDetailActivity extends BaseActivity implements View.OnClickListener {

    private ListView listView;
    private SwipeToLoadLayout swipeLayout;
    /**
     * Created with the field so it already exists when initView wires the listeners that pass it
     * to IntegralRequester.
     */
    private FundHandler handler = new FundHandler(this);
    /**
     * Taken from each successful reply; until the first reply arrives, 1 makes load-more behave as
     * if the last page were already reached.
     */
    private int totalPage = 1;
    /**
     * Page sent in the next request. A refresh or retry resets it to 1, and load-more increments
     * it.
     */
    private int page = 1;
    /**
     * Every record received since the last page-1 reply, in arrival order, before filtering.
     */
    private List<FundDetailVo> dataList;
    /**
     * The list FundAdapter actually shows. It is replaced on each reply by a new list built from
     * dataList.
     */
    private List<FundDetailVo> filteredList;
    private FundAdapter adapter;
    private LoadDataView loadDataView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fund_detail);
        // The lists must exist before initView runs, because its listeners and the adapter read
        // them.
        initData();
        initView();
    }

    @Override
    public void initView() {
        loadDataView = findViewById(R.id.fly_status);
        listView = findViewById(R.id.swipe_target);
        ((TextView) findViewById(R.id.tv_title)).setText(getString(R.string.str_fund_detail));
        TextView leftBtn = findViewById(R.id.tv_left);
        leftBtn.setOnClickListener(this);
        swipeLayout = findViewById(R.id.swipe_to_loadlayout);
        // Retry from the error or empty view goes through refreshData, which makes the list
        // visible again and restarts at page 1.
        loadDataView.setLoadingView(swipeLayout, new LoadDataView.RetryListener() {
            @Override
            public void onRetry() {
                refreshData();
            }
        });
        swipeLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Turns load-more back on in case an earlier last-page check turned it off.
                setLoadMoreState(true);
                page = 1;
                requestData();
            }
        });
        swipeLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // With totalPage 3 and page 3, load-more is switched off and nothing is requested;
                // with page 2, page becomes 3 and that page is fetched.
                if (page == totalPage) {
                    setLoadMoreState(false);
                } else {
                    page++;
                    requestData();

                }
            }
        });
        swipeLayout.setRefreshEnabled(true);
        swipeLayout.setLoadMoreEnabled(true);
        adapter = new FundAdapter();
        listView.setAdapter(adapter);
        // No other statement in this class issues the first request, so the first load starts from
        // this refreshing state.
        swipeLayout.setRefreshing(true);
    }

    @Override
    public void initData() {
        dataList = new ArrayList<>();
        filteredList = new ArrayList<>();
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

    /**
     * Sets both the spinner and the ability to load more, so passing false also stops further
     * load-more gestures.
     */
    private void setLoadMoreState(boolean state) {
        swipeLayout.setLoadingMore(state);
        swipeLayout.setLoadMoreEnabled(state);
    }

    /**
     * Reads the activity's filteredList field each time instead of holding its own copy, so
     * replacing that field in handleResult takes effect after notifyDataSetChanged.
     */
    class FundAdapter extends BaseAdapter {

        public FundAdapter() {
        }

        public FundDetailVo getFundItem(int position) {
            // Returns null only when the list is missing. An out-of-range position still throws
            // from get.
            return filteredList != null ? filteredList.get(position) : null;
        }

        @Override
        public int getCount() {
            return filteredList == null ? 0 : filteredList.size();
        }

        @Override
        public Object getItem(int position) {
            return getFundItem(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FundViewHolder viewHolder;
            if (convertView == null) {
                convertView = View.inflate(FundDetailActivity.this, R.layout.item_list_fund_detail, null);
                viewHolder = new FundViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (FundViewHolder) convertView.getTag();
            }
            // createTime and auditTime must be numeric strings when present, because parseLong
            // throws NumberFormatException otherwise. Both are formatted as month-day.
            FundDetailVo mItem = filteredList.get(position);
            if (mItem.getCreateTime() != null) {
                long createTime = Long.parseLong(mItem.getCreateTime());
                viewHolder.dateView.setText(DateUtil.formatUnixTime(createTime, "MM-dd"));
            } else {
                viewHolder.dateView.setText("");
            }
            if (mItem.getAuditTime() != null) {
                long auditTime = Long.parseLong(mItem.getAuditTime());
                viewHolder.settleDateView.setText(DateUtil.formatUnixTime(auditTime, "MM-dd"));
            } else {
                viewHolder.settleDateView.setText("");
            }
            viewHolder.amountView.setText(StringUtil.formatAmount(mItem.getTransactionMoney()));
            // The source type code chooses the label. Codes outside 1 to 5 get an empty label, and
            // type "2" rows never reach this point because filterByType drops them.
            switch (mItem.getSourceType()) {
                case "1":
                    viewHolder.sourceView.setText(getString(R.string.str_recharge));
                    break;
                case "2":
                    viewHolder.sourceView.setText(getString(R.string.str_enjoy_integral_convert));
                    break;
                case "3":
                    viewHolder.sourceView.setText(getString(R.string.str_up_balance_award));
                    break;
                case "4":
                    viewHolder.sourceView.setText(getString(R.string.str_balance_deposit));
                    break;
                case "5":
                    viewHolder.sourceView.setText(getString(R.string.str_up_vip));
                    break;
                default:
                    viewHolder.sourceView.setText("");
            }
            return convertView;
        }

        class FundViewHolder {
            private TextView settleDateView, dateView, amountView, sourceView;

            public FundViewHolder(View view) {
                settleDateView = view.findViewById(R.id.tv_fund_jiesuan_date);
                dateView = view.findViewById(R.id.tv_fund_date);
                amountView = view.findViewById(R.id.tv_fund_amount);
                sourceView = view.findViewById(R.id.tv_fund_from);
            }
        }
    }

    /**
     * Sends each message to the activity handed in by WeakHandler. The two what-codes match the
     * success and failure codes passed in requestData.
     */
    private static class FundHandler extends WeakHandler<FundDetailActivity> {
        public FundHandler(FundDetailActivity owner) {
            super(owner);
        }

        @Override
        public void onMessage(FundDetailActivity activity, Message msg) {
            switch (msg.what) {
                case 225315:
                    activity.handleResult(msg);
                    break;
                case 225316:
                    activity.showError();
                    break;
            }
        }
    }

    private void handleResult(Message msg) {
        // Both spinners stop first, whatever the outcome, so a failed reply does not leave the
        // list stuck in the loading state.
        stopRefreshing();
        BaseListVo response = (BaseListVo) msg.obj;
        if (response == null) {
            loadDataView.showLoadFailed();
        } else if ("10000".equals(response.getCode())) {
            ListVo fundData = response.getData();
            Logger.info("资金", "21313++++++++++++++" + fundData.toString());
            totalPage = fundData.getTotalPage();
            // A page-1 reply replaces what is shown; later pages are appended. For example, pages
            // 1 and 2 of 20 each leave 40 records in dataList.
            if (page == 1) {
                dataList.clear();
                filteredList.clear();
            }
            dataList.addAll(fundData.getList());
            if (dataList.size() == 0) {
                loadDataView.showNoData();
            } else {
                // Filtering runs over all of dataList, not just the new page. If a page adds only
                // type "2" records, the visible list does not grow, and the no-data view appears
                // when nothing passes.
                filteredList = filterByType();
                if (filteredList == null || filteredList.size() == 0) {
                    loadDataView.showNoData();
                }
            }
            adapter.notifyDataSetChanged();
        } else {
            loadDataView.showLoadFailed();
        }
    }

    //筛选1 3 4 5 的数据
    private List<FundDetailVo> filterByType() {
        // Builds a new list with the records from dataList whose source type is 1, 3, 4 or 5,
        // keeping their order. For example, types 1, 2, 4 give a list of the 1 and 4 records.
        List<FundDetailVo> mDataList = new ArrayList<>();
        if (dataList != null && dataList.size() != 0) {
            for (int i = 0; i < dataList.size(); i++) {
                Logger.info("fund", "+++++++++++++++来源类型         " + dataList.get(i).getSourceType());
                if (dataList.get(i).getSourceType().equals("1") || dataList.get(i).getSourceType().equals("3") || dataList.get(i).getSourceType().equals("5") || dataList.get(i).getSourceType().equals("4")) {
                    mDataList.add(dataList.get(i));
                }
            }
        } else {
            // An empty or null dataList gives null rather than an empty list. handleResult checks
            // for both.
            mDataList = null;
        }
        return mDataList;
    }

    /**
     * Used for the failure message code, where there is no reply to inspect.
     */
    private void showError() {
        stopRefreshing();
        loadDataView.showLoadFailed();
    }

    /**
     * The TypeToken keeps the generic BaseListVo<FundDetailVo> type so the requester can decode
     * the reply into the element type that handleResult reads.
     */
    private void requestData() {
        if (DeviceUtil.isNetworkAvailable(this)) {
            Type type = new TypeToken<BaseListVo<FundDetailVo>>() {
            }.getType();
            IntegralRequester.getInstance().requestTransactionRecords(handler, buildParams(),
                    225315, 225316, type);
        } else {
            // When offline, nothing is sent and the no-network view is shown instead.
            loadDataView.showNoNetwork();
        }
    }

    private RequestParams buildParams() {
        // Sends the current page with a fixed page size of 20. If put throws, the exception is
        // only logged and the params are returned as built so far.
        RequestParams params = new RequestParams(this);
        try {
            params.put("page", page);
            params.put("pageSize", 20);
        } catch (Exception e) {
            Logger.debug("FundDetailActivity", e.toString());
        }

        return params;
    }

    /**
     * Clears both spinners, since a reply can arrive for either a refresh or a load-more.
     */
    private void stopRefreshing() {
        swipeLayout.setRefreshing(false);
        swipeLayout.setLoadingMore(false);
    }

    private void refreshData() {
        // Makes the list visible again and hides the status view before the request starts.
        swipeLayout.setVisibility(View.VISIBLE);
        loadDataView.setVisibility(View.GONE);
        swipeLayout.setRefreshing(true);
        page = 1;
        requestData();
    }
}
