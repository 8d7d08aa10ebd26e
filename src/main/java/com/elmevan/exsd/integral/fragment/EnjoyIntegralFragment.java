/*
 * Shows a paged list of daily integral entries, each a date and a formatted amount, for a date
 * given through newInstance or later through search. Requests go through IntegralRequester with
 * the current pageIndex. Replies return to FragmentHandler, which calls handleLoadResult or
 * onLoadFailed; page 1 replaces the rows and later pages are appended. Pull-to-refresh and retry
 * restart from page 1, and load-more advances until totalPage is reached; a searchDate, once set,
 * is used in place of currentDate. The scroll listener allows refresh only at the top of the list
 * and load-more only when the last row is visible.
 */
package com.elmevan.exsd.integral.fragment;

import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.aspsine.swipetoloadlayout.OnLoadMoreListener;
import com.aspsine.swipetoloadlayout.OnRefreshListener;
import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.elmevan.exsd.R;
import com.elmevan.exsd.common.dialog.LoadingDialog;
import com.elmevan.exsd.common.fragment.base.BaseFragment;
import com.elmevan.exsd.common.util.DeviceUtil;
import com.elmevan.exsd.common.util.Logger;
import com.elmevan.exsd.common.util.RequestParams;
import com.elmevan.exsd.common.util.StringUtil;
import com.elmevan.exsd.common.util.WeakHandler;
import com.elmevan.exsd.common.view.LoadDataView;
import com.elmevan.exsd.common.vo.BaseListVo;
import com.elmevan.exsd.common.vo.BaseVo;
import com.elmevan.exsd.common.vo.ListVo;
import com.elmevan.exsd.integral.api.IntegralRequester;
import com.elmevan.exsd.integral.vo.EveryDayEnjoyVo;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * 享积分转余额明细列表
 */
public class EnjoyIntegralFragment extends BaseFragment {

    private View rootView;
    private LoadDataView loadView;
    private ListView listView;
    private DetailAdapter adapter;
    private List<EveryDayEnjoyVo> dataList;
    /**
     * Page count from the last successful reply; load-more stops when pageIndex reaches it.
     */
    private int totalPage = 1;
    /**
     * 1-based page sent as "page" in every request; refresh, retry and search reset it to 1.
     */
    private int pageIndex = 1;
    private SwipeToLoadLayout swipeLayout;
    private FragmentHandler handler = new FragmentHandler(this);
    private String currentDate;
    /**
     * Date from the last search call; while it is null, requests use currentDate.
     */
    private String searchDate;
    private LoadingDialog loadingDialog;
    /**
     * The date is stored under the key "crrent_date", which onCreate reads back into currentDate,
     * so both spellings must match.
     */
    public static EnjoyIntegralFragment newInstance(String date) {
        Bundle args = new Bundle();
        args.putString("crrent_date", date);
        EnjoyIntegralFragment enjoyIntegralFragment = new EnjoyIntegralFragment();
        enjoyIntegralFragment.setArguments(args);
        return enjoyIntegralFragment;
    }

    @Override
    public void initViews() {
        loadView = rootView.findViewById(R.id.fly_status);
        listView = rootView.findViewById(R.id.list_view);
        swipeLayout = rootView.findViewById(R.id.swipe_to_loadlayout);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Skips the check until rows have been laid out.
                if (listView == null || listView.getChildCount() <= 0) {
                    return;
                }

                if (listView.getFirstVisiblePosition() == 0 && firstVisibleItem == 0) {
                    swipeLayout.setRefreshEnabled(true);
                } else {
                    swipeLayout.setRefreshEnabled(false);
                }

                // With 20 rows loaded, load-more is allowed only while row 19 is the last visible
                // one.
                if (listView.getLastVisiblePosition() == totalItemCount - 1) {
                    swipeLayout.setLoadMoreEnabled(true);
                } else {
                    swipeLayout.setLoadMoreEnabled(false);
                }
            }
        });
        loadView.setLoadingView(swipeLayout, new LoadDataView.RetryListener() {
            @Override
            public void onRetry() {
                reloadList();
            }
        });

        swipeLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                setLoadMoreState(true);
                pageIndex = 1;
                if (searchDate == null) {
                    requestList(currentDate);
                } else {
                    requestList(searchDate);
                }

            }
        });
        swipeLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // With totalPage 3 and pages 1 to 3 loaded, this pull turns load-more off and does
                // not request page 4.
                if (pageIndex == totalPage) {
                    setLoadMoreState(false);
                } else {
                    pageIndex++;
                    if (searchDate == null) {
                        requestList(currentDate);
                    } else {
                        requestList(searchDate);
                    }

                }
            }
        });

        swipeLayout.setRefreshEnabled(true);
        swipeLayout.setLoadMoreEnabled(true);
        adapter = new DetailAdapter();
        listView.setAdapter(adapter);
        // Starts the layout in its refreshing state when the view is built.
        swipeLayout.setRefreshing(true);

    }

    @Override
    public void initData() {
        dataList = new ArrayList<>();
    }

    /**
     * Loads another date from page 1, showing the loading dialog in place of the pull indicator;
     * later refreshes and load-more keep using this date.
     */
    public void search(String condition) {
        searchDate = condition;
        pageIndex = 1;
        loadView.setVisibility(View.GONE);
        showLoading();
        requestList(condition);
    }

    //请求数据
    private void requestList(String date) {
        // Without a network no request is made; the loading dialog is hidden and the no-network
        // view is shown.
        if (DeviceUtil.isNetworkAvailable(getContext())) {
            Type type = new TypeToken<BaseVo<BaseListVo<EveryDayEnjoyVo>>>() {
            }.getType();
            // 3604482 marks a parsed reply and 3604483 a failed request; FragmentHandler
            // dispatches on these codes.
            IntegralRequester.getInstance().requestIntegralDetail(handler, buildListParams(date), 3604482, 3604483, type);
        } else {
            hideLoading();
            loadView.showNoNetwork();
        }
    }

    private RequestParams buildListParams(String date) {
        RequestParams params = new RequestParams(getContext());
        try {
            params.put("searchType", 2);
            params.put("conditionDate", date);
            // pageIndex must be set before these params are built, as the refresh, load-more and
            // search paths do; each page holds 20 rows.
            params.put("page", pageIndex);
            params.put("pageSize", 20);
        } catch (Exception e) {
            Logger.error("EnjoyIntegralFragment", e.toString());
        }
        return params;
    }

    private void handleLoadResult(Message msg) {
        hideLoading();
        // Stops both the refresh and the load-more indicators, whichever one started this request.
        stopRefreshing();
        swipeLayout.setVisibility(View.VISIBLE);
        BaseVo<BaseListVo<EveryDayEnjoyVo>> vo = (BaseVo<BaseListVo<EveryDayEnjoyVo>>) msg.obj;
        if (vo == null) {
            loadView.showLoadFailed();
        } else if ("10000".equals(vo.getCode())) {
            // The rows and totalPage sit two levels deep: BaseVo wraps a BaseListVo whose data
            // holds the page.
            ListVo<EveryDayEnjoyVo> pageVo = vo.getData().getData();
            Logger.debug("资金", "21313++++++++++++++" + pageVo.toString());

            totalPage = pageVo.getTotalPage();
            // Page 1 comes from refresh, retry or search, so it replaces the rows; later pages are
            // appended.
            if (pageIndex == 1) {
                dataList.clear();
            }
            dataList.addAll(pageVo.getList());
            // The empty state shows only when the whole list is empty, so an empty later page
            // keeps the rows already loaded.
            if (dataList.size() == 0) {
                loadView.showNoData();
            }

            adapter.notifyDataSetChanged();
        } else {
            loadView.showLoadFailed();
        }
    }

    private void onLoadFailed() {
        hideLoading();
        stopRefreshing();
        loadView.showLoadFailed();
    }

    private void reloadList() {
        swipeLayout.setVisibility(View.VISIBLE);
        loadView.setVisibility(View.GONE);
        swipeLayout.setRefreshing(true);
        pageIndex = 1;
        // Unlike the refresh listener, an empty searchDate here also falls back to currentDate.
        if (searchDate == null || searchDate.equals("")) {
            requestList(currentDate);
        } else {
            requestList(searchDate);
        }

    }

    private void stopRefreshing() {
        swipeLayout.setRefreshing(false);
        swipeLayout.setLoadingMore(false);
    }

    /**
     * Turns load-more back on when refreshing, and off once the last page is reached.
     */
    private void setLoadMoreState(boolean value) {
        swipeLayout.setLoadingMore(value);
        swipeLayout.setLoadMoreEnabled(value);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The root view is inflated once and reused if the view is created again; initData and
        // initViews still run each time, which swaps in a new empty list and a new adapter.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_enjoy_integral, container, false);
        }
        initData();
        initViews();
        return rootView;
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the date stored by newInstance; getArguments must not be null here, so the
        // fragment has to be created through newInstance.
        currentDate = getArguments().getString("crrent_date");
    }
    class DetailAdapter extends BaseAdapter {

        public EveryDayEnjoyVo getEntry(int position) {
            EveryDayEnjoyVo vo = null;
            // Returns null only while dataList is unset; a position out of range still throws from
            // List.get.
            if (dataList != null) {
                vo = dataList.get(position);
            }
            return vo;
        }

        @Override
        public int getCount() {
            return dataList == null ? 0 : dataList.size();
        }

        @Override
        public Object getItem(int position) {
            return getEntry(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Row views are recycled: a new row gets a ViewHolder stored as its tag, and a
            // recycled row hands that holder back.
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.item_list_enjoy_integral_detail, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            EveryDayEnjoyVo vo = dataList.get(position);

            holder.dateView.setText(vo.getDate());
            holder.amountView.setText(StringUtil.formatAmount(vo.getIntegralValue()));
            return convertView;
        }

        class ViewHolder {
            private TextView dateView;
            private TextView amountView;

            public ViewHolder(View view) {
                dateView = view.findViewById(R.id.tv_fund_date);
                amountView = view.findViewById(R.id.tv_fund_amount);
            }
        }
    }

    /**
     * Hands request messages to the fragment passed to onMessage: 3604482 carries the parsed page
     * and 3604483 reports a failed request.
     */
    private static class FragmentHandler extends WeakHandler<EnjoyIntegralFragment> {

        public FragmentHandler(EnjoyIntegralFragment fragment) {
            super(fragment);
        }

        @Override
        public void onMessage(EnjoyIntegralFragment fragment, Message msg) {
            switch (msg.what) {
                case 3604483:
                    fragment.onLoadFailed();
                    break;
                case 3604482:
                    fragment.handleLoadResult(msg);
                    break;
            }

        }
    }

    /**
     * Reuses one loading dialog, which is created on first use.
     */
    private void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(getContext());
        }
        loadingDialog.show();
    }

    private void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }
}
