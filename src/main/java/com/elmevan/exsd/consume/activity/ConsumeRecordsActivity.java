/*
 * Shows a paged list of consumption records from DeclarationApi.requestUserList, 20 rows per page,
 * and opens ConsumeRecordDetailActivity for a tapped row. Paging follows the same steps as the
 * forms list: refresh and retry reset currentPage to 1, and load-more steps forward until it
 * equals totalPages from the last successful response. RecordHandler sends the API's reply to
 * handleListResult or onLoadFailed, and each of these clears the swipe indicators. Rows have no
 * status actions and show only name, date and amount.
 */
package com.elmevan.exsd.consume.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import com.elmevan.exsd.consume.api.DeclarationApi;
import com.elmevan.exsd.consume.vo.ConsumeVo;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * 消费记录
 */
public class ConsumeRecordsActivity extends BaseActivity {

    private SwipeToLoadLayout swipeLayout;
    private ListView listView;
    private LoadDataView loadDataView;

    /**
     * Backing list for the adapter and the item-click listener; it is created in initData and
     * cleared only when a page-1 result arrives.
     */
    private List<ConsumeVo> consumes;
    private RecordAdapter adapter;

    /**
     * Page 1 is written as a literal here and in the refresh, retry and result code, so all of
     * these places must agree.
     */
    private int currentPage = 1;
    private int totalPages = 1;

    @Override
    public void initViews() {

        TextView titleText = findViewById(R.id.tv_title);
        TextView backText = findViewById(R.id.tv_left);
        titleText.setText(getString(R.string.str_consume_records));
        backText.setOnClickListener(backClickListener);

        swipeLayout = findViewById(R.id.swipe_to_loadlayout);
        swipeLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {

                // Re-enables load-more, which reaching the last page turns off.
                setLoadMoreState(true);
                currentPage = 1;
                loadConsumes();
            }
        });
        swipeLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {

                // Equality test on the last page: with totalPages 2, after page 2 the next pull-up
                // disables load-more instead of asking for page 3.
                if (currentPage == totalPages) {
                    setLoadMoreState(false);
                } else {
                    currentPage++;
                    loadConsumes();
                }
            }
        });
        //添加下拉刷新 默认开启
        swipeLayout.setRefreshEnabled(true);
        //添加上拉加载更多 默认开启
        swipeLayout.setLoadMoreEnabled(true);
        adapter = new RecordAdapter();
        listView = findViewById(R.id.swipe_target);
        listView.setAdapter(adapter);
        // The position indexes straight into consumes, because the adapter shows that list in
        // order.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openDetail(consumes.get(position));
            }
        });

        loadDataView = findViewById(R.id.fly_status);
        // Retry brings the hidden swipe layout back and reloads from page 1.
        loadDataView.setLoadingView(swipeLayout, new LoadDataView.LoadDataViewListener() {
            @Override
            public void onRetry() {

                swipeLayout.setVisibility(View.VISIBLE);
                swipeLayout.setRefreshing(true);

                currentPage = 1;
                loadConsumes();
            }
        });
        swipeLayout.setRefreshing(true);
    }

    @Override
    public void initData() {

        // Must run before initViews, because setAdapter reads the list size.
        consumes = new ArrayList<ConsumeVo>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consume_records);
        initData();
        initViews();
    }

    private void openDetail(ConsumeVo consume) {

        Intent intent = new Intent(this, ConsumeRecordDetailActivity.class);
        // Passes the whole record as a Serializable; the detail screen reads it back from the
        // "consume" extra without a new request.
        intent.putExtra("consume", consume);
        startActivity(intent);
    }

    private void closePage() {

        finish();
    }

    private void handleListResult(Message msg) {

        stopRefreshing();

        // Unchecked cast; the response was parsed with the TypeToken from loadConsumes.
        BaseListVo<ConsumeVo> listVo = (BaseListVo<ConsumeVo>) msg.obj;

        if (listVo == null) {
            loadDataView.showLoadFailed();
        } else if ("10000".equals(listVo.getCode())) {
            ListVo subVo = listVo.getData();
            totalPages = subVo.getTotalPage();
            // Page 1 replaces the list and later pages append. Refreshing after page 3 leaves only
            // the new first page.
            if (currentPage == 1) {
                consumes.clear();
            }
            consumes.addAll(subVo.getList());
            // The combined list can only be empty when page 1 returned no rows.
            if (consumes.size() == 0) {
                loadDataView.showNoData();
            }
            adapter.notifyDataSetChanged();
        } else {
            loadDataView.showLoadFailed();
        }
    }

    private void loadConsumes() {

        if (DeviceUtil.isNetworkAvailable(this)) {
            // The anonymous subclass keeps the generic type so the JSON can be parsed into
            // BaseListVo<ConsumeVo>.
            Type type = new TypeToken<BaseListVo<ConsumeVo>>() {}.getType();
            // These what-codes must match the cases in RecordHandler.onMessage.
            DeclarationApi.getInstance().requestUserList(handler, buildRequestParams(), 458753, 458754, type);
        } else {
            // Without a network no request is sent and the no-network state is shown.
            loadDataView.showNoNetwork();
        }
    }

    private void onLoadFailed() {

        stopRefreshing();
        loadDataView.showLoadFailed();
    }

    /**
     * One flag sets both the loading animation and whether load-more can start again.
     */
    private void setLoadMoreState(boolean loadMore) {

        swipeLayout.setLoadingMore(loadMore);
        swipeLayout.setLoadMoreEnabled(loadMore);
    }

    /**
     * Clears both indicators, since either gesture may have started the request.
     */
    private void stopRefreshing() {

        swipeLayout.setRefreshing(false);
        swipeLayout.setLoadingMore(false);
    }

    /**
     * If put throws, the error is logged and the params are sent with whatever was added before
     * it.
     */
    private RequestParams buildRequestParams() {

        RequestParams requestParams = new RequestParams(this);
        try {
            requestParams.put("page", currentPage);
            requestParams.put("pageSize", 20);
        } catch (Exception e) {
            Logger.debug("ConsumeRecordsActivity", e.toString());
        }
        return requestParams;
    }

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_left:
                    closePage();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Reads consumes directly, so handleListResult calls notifyDataSetChanged after every change.
     */
    private class RecordAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public RecordAdapter() {

            inflater = LayoutInflater.from(ConsumeRecordsActivity.this);
        }

        @Override
        public int getCount() {
            return consumes.size();
        }

        @Override
        public Object getItem(int position) {
            return consumes.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            RecordViewHolder viewHolder;
            // The holder is built once per inflated row and read back from the tag when a row is
            // recycled.
            if (convertView == null) {
                viewHolder = new RecordViewHolder();
                convertView = inflater.inflate(R.layout.item_list_consume_records, null);
                viewHolder.titleText = convertView.findViewById(R.id.tv_title);
                viewHolder.timeText = convertView.findViewById(R.id.tv_time);
                viewHolder.totalText = convertView.findViewById(R.id.tv_total);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (RecordViewHolder) convertView.getTag();
            }

            ConsumeVo consume = consumes.get(position);

            viewHolder.titleText.setText(consume.getCommodityName());
            // The create time is parsed with StringUtil.toLong and formatted as month-day by
            // DateUtil.
            viewHolder.timeText.setText(DateUtil.formatUnixTime(StringUtil.toLong(consume.getCreateTime()), "MM-dd"));
            viewHolder.totalText.setText(StringUtil.formatAmount(consume.getConsumptionMoney()));

            return convertView;
        }
    }


    static class RecordViewHolder {

        TextView titleText;
        TextView timeText;
        TextView totalText;
    }

    /**
     * Sends API messages on to the activity that WeakHandler passes into onMessage.
     */
    private static class RecordHandler extends WeakHandler<ConsumeRecordsActivity> {

        public RecordHandler(ConsumeRecordsActivity activity) {
            super(activity);
        }

        @Override
        public void onMessage(ConsumeRecordsActivity activity, Message msg) {

            // Matches the what-codes that loadConsumes passes to requestUserList.
            switch (msg.what) {
                case 458753:
                    activity.handleListResult(msg);
                    break;
                case 458754:
                    activity.onLoadFailed();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Created with this activity and passed to every list request as the reply target.
     */
    private RecordHandler handler = new RecordHandler(this);
}
