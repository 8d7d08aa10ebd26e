/*
 * Shows a paged list of daily integral entries for one date, loaded over the network into a
 * ListView inside a SwipeToLoadLayout. requestData hands the handler and two message codes to
 * IntegralRequester, and MessageHandler routes each reply back to handleResponse or showError.
 * Paging state is shared: currentPage, totalPage and enjoyList are read and written by refresh,
 * filterByDate, the swipe listeners and handleResponse. A request with currentPage 1 makes the
 * reply replace the list, and a higher page appends to it. onCreateView runs initData before
 * initViews so the list exists before the adapter reads it, and filterByDate needs the views
 * already bound.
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

public class EveryDayEnjoyFragment extends BaseFragment {
    private View rootView;
    private SwipeToLoadLayout swipeLayout;
    private LoadDataView loadDataView;
    private ListView listView;
    private EveryDayEnjoyAdapter adapter;
    private LoadingDialog loadingDialog;
    /**
     * Held through WeakHandler, so a reply arriving late reaches the fragment only while the owner
     * is still held.
     */
    private MessageHandler handler = new MessageHandler(this);

    /**
     * Backing list of the adapter; created in initData, cleared and filled only in handleResponse.
     */
    private List<EveryDayEnjoyVo> enjoyList;
    /**
     * Page count from the last successful reply; onLoadMore compares it with currentPage to stop
     * paging.
     */
    private int totalPage = 1;
    private int currentPage = 1;
    /**
     * currentDate comes from the arguments, and selectedDate is set by filterByDate. When
     * selectedDate is set, it takes precedence in every later request.
     */
    private String currentDate, selectedDate;

    public static EveryDayEnjoyFragment newInstance(String currentDate) {
        Bundle args = new Bundle();
        // The same key is read back in onCreate, so both spellings must stay identical.
        args.putString("crrent_date", currentDate);
        EveryDayEnjoyFragment fragment = new EveryDayEnjoyFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentDate = getArguments().getString("crrent_date");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is kept across calls, but initData and initViews still run on each
        // call. This means the list is replaced and the listeners are attached again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_enjoy_integral_every_day, container, false);
        }

        initData();
        initViews();
        return rootView;
    }

    private static class MessageHandler extends WeakHandler<EveryDayEnjoyFragment> {

        public MessageHandler(EveryDayEnjoyFragment owner) {
            super(owner);
        }

        @Override
        public void onMessage(EveryDayEnjoyFragment owner, Message msg) {
            // These two codes are the success and failure codes passed to requestIntegralDetail in
            // requestData.
            switch (msg.what) {
                case 3604480:
                    owner.handleResponse(msg);
                    break;
                case 3604481:
                    owner.showError();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Success needs a non-null reply with code "10000". Anything else shows the load-failed view.
     */
    private void handleResponse(Message msg) {
        hideLoading();
        stopRefreshing();
        swipeLayout.setVisibility(View.VISIBLE);
        BaseVo baseVo = (BaseVo) msg.obj;
        if (baseVo == null) {
            loadDataView.showLoadFailed();
            return;
        }

        if ("10000".equals(baseVo.getCode())) {
            // The unchecked cast relies on the TypeToken built in requestData, which parses the
            // reply as BaseVo<BaseListVo<EveryDayEnjoyVo>>.
            BaseListVo<EveryDayEnjoyVo> voBaseListVo = (BaseListVo<EveryDayEnjoyVo>) baseVo.getData();
            ListVo<EveryDayEnjoyVo> listVo = voBaseListVo.getData();
            totalPage = listVo.getTotalPage();
            Logger.info("enjoy", "21313++++++++++++++" + totalPage);
            // With totalPage 3, a refresh at page 1 clears and then adds up to 20 rows. A
            // load-more at page 2 appends the next 20 to the same list.
            if (currentPage == 1) enjoyList.clear();
            List<EveryDayEnjoyVo> list = listVo.getList();
            enjoyList.addAll(list);
            // Checked after the append, so the no-data view appears only when the first page
            // itself returned no entries.
            if (enjoyList.size() == 0) {
                loadDataView.showNoData();
            }
            adapter.notifyDataSetChanged();
        } else {
            loadDataView.showLoadFailed();
        }
    }

    /**
     * Passing false both stops the spinner and blocks further load-more gestures, which onLoadMore
     * does on the last page. onRefresh passes true to allow paging again.
     */
    private void setLoadMoreState(boolean state) {
        swipeLayout.setLoadingMore(state);
        swipeLayout.setLoadMoreEnabled(state);
    }

    /**
     * Unlike handleResponse, this leaves swipeLayout's visibility unchanged.
     */
    private void showError() {
        hideLoading();
        stopRefreshing();
        loadDataView.showLoadFailed();
    }

    private void requestData(String date) {
        if (DeviceUtil.isNetworkAvailable(getContext())) {
            // The anonymous subclass keeps the full generic type so the reply can be parsed into
            // nested generic objects.
            Type type = new TypeToken<BaseVo<BaseListVo<EveryDayEnjoyVo>>>() {
            }.getType();
            IntegralRequester.getInstance().requestIntegralDetail(handler, buildParams(date), 3604480, 3604481, type);
        } else {
            hideLoading();
            loadDataView.showNoNetwork();
        }
    }

    /**
     * The page size of 20 is fixed here. If a put throws, the exception is logged and the params
     * are returned with whatever was already added.
     */
    private RequestParams buildParams(String date) {
        RequestParams rp = new RequestParams(getContext());
        try {
            rp.put("searchType", 1);
            rp.put("conditionDate", date);
            rp.put("page", currentPage);
            rp.put("pageSize", 20);
        } catch (Exception e) {
            Logger.debug("EveryDayEnjoyFragment", e.toString());
        }

        return rp;
    }

    private void stopRefreshing() {
        swipeLayout.setRefreshing(false);
        swipeLayout.setLoadingMore(false);
    }

    /**
     * Used as the retry action from loadDataView. A null or empty selectedDate falls back to
     * currentDate.
     */
    private void refresh() {
        swipeLayout.setVisibility(View.VISIBLE);
        loadDataView.setVisibility(View.GONE);
        swipeLayout.setRefreshing(true);
        currentPage = 1;
        if (selectedDate == null || selectedDate.equals("")) {
            requestData(currentDate);
        } else {
            requestData(selectedDate);
        }
    }

    private void showLoading() {
        // The dialog is created on first use and reused afterwards.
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

    public void initViews() {
        loadDataView = rootView.findViewById(R.id.fly_status);
        listView = rootView.findViewById(R.id.list_view);
        swipeLayout = rootView.findViewById(R.id.swipe_to_loadlayout);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // With no rows laid out, the refresh and load-more flags keep their previous
                // values.
                if (listView == null || listView.getChildCount() <= 0) {
                    return;
                }

                // pull-to-refresh only at the top, load-more only at the bottom
                if (listView.getFirstVisiblePosition() == 0 && firstVisibleItem == 0) {
                    swipeLayout.setRefreshEnabled(true);
                } else {
                    swipeLayout.setRefreshEnabled(false);
                }
                // For example, with 20 items and the last visible position at 19, load-more is
                // enabled. At position 15 it is disabled.
                if (listView.getLastVisiblePosition() == totalItemCount - 1) {
                    swipeLayout.setLoadMoreEnabled(true);
                } else {
                    swipeLayout.setLoadMoreEnabled(false);
                }
            }
        });

        loadDataView.setLoadingView(this.swipeLayout, new LoadDataView.RetryListener() {
            @Override
            public void onRetry() {
                refresh();
            }
        });

        swipeLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                setLoadMoreState(true);
                currentPage = 1;
                // Here only null falls back to currentDate, so an empty selectedDate is sent as it
                // is.
                if (selectedDate == null) {
                    requestData(currentDate);
                } else {
                    requestData(selectedDate);
                }
            }
        });

        swipeLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // After the first page of a one-page result, currentPage 1 equals totalPage 1, so
                // paging is switched off instead of requesting page 2.
                if (currentPage == totalPage) {
                    setLoadMoreState(false);
                    return;
                }
                currentPage++;
                if (selectedDate == null) {
                    requestData(currentDate);
                } else {
                    requestData(selectedDate);
                }
            }
        });

        swipeLayout.setRefreshEnabled(true);
        swipeLayout.setLoadMoreEnabled(true);
        adapter = new EveryDayEnjoyAdapter();
        listView.setAdapter(adapter);
        // Called after the listeners are attached, so any refresh the layout starts here reaches
        // onRefresh.
        swipeLayout.setRefreshing(true);
    }

    public void initData() {
        enjoyList = new ArrayList<>();
    }

    /**
     * The date is stored so later refreshes and load-mores keep using it. The page is reset to 1,
     * so the reply replaces the current list.
     */
    public void filterByDate(String selecteddate) {
        selectedDate = selecteddate;
        currentPage = 1;
        loadDataView.setVisibility(View.GONE);
        showLoading();
        requestData(selecteddate);
    }

    class EveryDayEnjoyAdapter extends BaseAdapter {

        /**
         * Reads enjoyList at call time, so notifyDataSetChanged after handleResponse is enough to
         * show new rows.
         */
        public EveryDayEnjoyVo getVoAt(int position) {
            return enjoyList == null ? null : enjoyList.get(position);
        }

        @Override
        public int getCount() {
            return enjoyList == null ? 0 : enjoyList.size();
        }

        @Override
        public Object getItem(int position) {
            return getVoAt(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as the id, so ids are not stable across refreshes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            EveryDayEnjoyAdapter.ViewHolder holder = null;
            // A recycled row carries its ViewHolder in the tag, which avoids repeated findViewById
            // calls.
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.item_list_enjoy_integral_detail, null);
                holder = new EveryDayEnjoyAdapter.ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (EveryDayEnjoyAdapter.ViewHolder) convertView.getTag();
            }

            EveryDayEnjoyVo vo = enjoyList.get(position);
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


}
