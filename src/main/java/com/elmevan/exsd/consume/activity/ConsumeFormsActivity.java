/*
 * Shows a paged list of consumption forms from DeclarationApi.requestList, 20 rows per page, and
 * sends taps to detail, revoke or certificate-upload screens according to each row's status.
 * Pull-to-refresh and retry reset to the first page, while load-more steps currentPage forward
 * until it equals the totalPages reported by the last successful response. The API answers through
 * FormHandler, whose message codes call handleListResult or onLoadFailed, and both of these clear
 * the swipe indicators. onCreate runs initData before initViews because the adapter set up in
 * initViews reads the consumes list. A revoke screen started with request code 1 reports back
 * through onActivityResult, which changes the chosen row's status in place instead of reloading.
 */
package com.elmevan.exsd.consume.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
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
import com.elmevan.exsd.consume.util.ConsumeStatusText;
import com.elmevan.exsd.consume.vo.ConsumeVo;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * 消费单列表
 */
public class ConsumeFormsActivity extends BaseActivity {

    /**
     * Hosts the list and raises both the refresh and load-more callbacks; stopRefreshing clears
     * its busy flags when any response arrives.
     */
    private SwipeToLoadLayout swipeLayout;
    private ListView listView;
    private LoadDataView loadDataView;

    /**
     * Backing list shared by the adapter and every click listener, so a list position indexes
     * straight into it; only a first-page result clears it.
     */
    private List<ConsumeVo> consumes;
    private FormAdapter adapter;

    /**
     * 当前点击项的索引
     */
    private int selectedPosition;

    /**
     * currentPage is the page the next or latest request asks for. totalPages is replaced by each
     * successful response: with totalPages 3, once page 3 has loaded, the next load-more sees 3 ==
     * 3 and turns load-more off.
     */
    private final int initialPage = 1;
    private int currentPage = initialPage;
    private int totalPages = 1;

    @Override
    public void initViews() {

        TextView titleText = findViewById(R.id.tv_title);
        TextView backText = findViewById(R.id.tv_left);
        titleText.setText(getString(R.string.str_consume_form));
        backText.setOnClickListener(backClickListener);

        swipeLayout = findViewById(R.id.swipe_to_loadlayout);
        swipeLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {

                // Turns load-more back on, because reaching the last page turns it off through
                // setLoadMoreState(false).
                setLoadMoreState(true);
                currentPage = initialPage;
                loadConsumes();
            }
        });
        swipeLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {

                // On the last page no request is sent; the loading animation is stopped and
                // load-more is disabled until the next refresh.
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
        // ListView.setAdapter asks the adapter for its count, which reads consumes, so initData
        // must already have created the list.
        adapter = new FormAdapter();
        listView = findViewById(R.id.swipe_target);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);

        loadDataView = findViewById(R.id.fly_status);
        // LoadDataView swaps the swipe layout for the failed, empty or no-network states; retry
        // shows the layout again and reloads from the first page.
        loadDataView.setLoadingView(swipeLayout, new LoadDataView.LoadDataViewListener() {
            @Override
            public void onRetry() {

                swipeLayout.setVisibility(View.VISIBLE);
                swipeLayout.setRefreshing(true);

                currentPage = initialPage;
                loadConsumes();
            }
        });
        swipeLayout.setRefreshing(true);
    }

    @Override
    public void initData() {

        consumes = new ArrayList<ConsumeVo>();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // openRevoke and openRevokeDetail both start their screens with request code 1.
        if (requestCode == 1) {
            if (Activity.RESULT_OK == resultCode) {
                // Uses the index that revokeClickListener stored. The status is written as a
                // string because the rest of the code reads it with StringUtil.toInt, so the row
                // redraws with status 2 without a new request.
                ConsumeVo consume = consumes.get(selectedPosition);
                consume.setStatus(StringUtil.toStr(2));
                //撤回后刷新该项状态
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consume_forms);
        initData();
        initViews();
    }

    private void openReviewDetail(int orderId) {

        Intent intent = new Intent(this, ConsumeReviewDetailActivity.class);
        intent.putExtra("id", orderId);
        startActivity(intent);
    }

    private void closePage() {

        finish();
    }

    private void handleListResult(Message msg) {

        stopRefreshing();

        // Unchecked cast; the response was parsed with the TypeToken built in loadConsumes.
        BaseListVo<ConsumeVo> listVo = (BaseListVo<ConsumeVo>) msg.obj;

        if (listVo == null) {
            loadDataView.showLoadFailed();
        } else if ("10000".equals(listVo.getCode())) {
            ListVo subVo = listVo.getData();
            totalPages = subVo.getTotalPage();
            // The first page replaces the list so a refresh does not duplicate rows, and later
            // pages append. For example, a refresh after three pages clears 60 rows and shows only
            // the new first page.
            if (currentPage == initialPage) {
                consumes.clear();
            }
            consumes.addAll(subVo.getList());
            // The total can only be zero when the first page came back with no rows.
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
            // The anonymous TypeToken subclass keeps the generic type BaseListVo<ConsumeVo>, which
            // the API needs to parse the JSON.
            Type type = new TypeToken<BaseListVo<ConsumeVo>>() {
            }.getType();
            // These two what-codes are the ones FormHandler.onMessage matches for a result and for
            // a failure.
            DeclarationApi.getInstance().requestList(handler, buildRequestParams(), 458753, 458754, type);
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
     * One flag drives both the loading animation and whether pulling up can start load-more.
     */
    private void setLoadMoreState(boolean loadMore) {

        swipeLayout.setLoadingMore(loadMore);
        swipeLayout.setLoadMoreEnabled(loadMore);
    }

    /**
     * Clears both indicators because either a refresh or a load-more may have started the request.
     */
    private void stopRefreshing() {

        swipeLayout.setRefreshing(false);
        swipeLayout.setLoadingMore(false);
    }

    /**
     * Sends currentPage with a fixed pageSize of 20. If put throws, the error is logged and the
     * params are returned with whatever was added before it.
     */
    private RequestParams buildRequestParams() {

        RequestParams requestParams = new RequestParams(this);
        try {
            requestParams.put("page", currentPage);
            requestParams.put("pageSize", 20);
        } catch (Exception e) {
            Logger.debug("ConsumeFormsActivity", e.toString());
        }
        return requestParams;
    }

    /**
     * Started for a result so that onActivityResult can mark the row after a revoke.
     */
    private void openRevokeDetail(ConsumeVo consume) {

        Intent intent = new Intent(this, ConsumeRevokeDetailActivity.class);
        intent.putExtra("consume", consume);
        startActivityForResult(intent, 1);
    }

    private void openRevoke(ConsumeVo consume) {

        Intent intent = new Intent(this, ConsumeRevokeActivity.class);
        intent.putExtra("consume", consume);
        startActivityForResult(intent, 1);
    }

    /**
     * Started without a result, so the list is not updated when this screen returns.
     */
    private void openCertUpload(ConsumeVo consume) {

        Intent intent = new Intent(this, ConsumeUploadConsumeCerActivity.class);
        intent.putExtra("consume", consume);
        startActivity(intent);
    }

    private void openRemitReviewDetail(int orderId) {

        Intent intent = new Intent(this, ConsumeRemitReviewDetailActivity.class);
        intent.putExtra("id", orderId);
        startActivity(intent);
    }

    private void openRemitCertUpload(ConsumeVo consume) {

        Intent intent = new Intent(this, ConsumeUploadRemitCerActivity.class);
        intent.putExtra("consume", consume);
        startActivity(intent);
    }

    /**
     * Only attached to tv_left, so the id check passes for the back button.
     */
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

    private View.OnClickListener revokeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The tag is the row position set in getView. It is kept in selectedPosition so that
            // onActivityResult can find the same row when the revoke screen returns.
            selectedPosition = StringUtil.toInt(v.getTag());
            ConsumeVo consume = consumes.get(selectedPosition);
            openRevoke(consume);
        }
    };

    private View.OnClickListener actionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            selectedPosition = StringUtil.toInt(v.getTag());
            ConsumeVo consume = consumes.get(selectedPosition);
            // getView only shows this button for statuses 0 and 4, which are the only cases
            // handled here.
            switch (StringUtil.toInt(consume.getStatus())) {
                case 0:
                    //上传凭证
                    openCertUpload(consume);
                    break;
                case 4:
                    //上传打款凭证
                    openRemitCertUpload(consume);
                    break;
                default:
                    break;
            }
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Picks the screen from the row's status; any status not listed below opens nothing.
            ConsumeVo consume = consumes.get(position);
            switch (StringUtil.toInt(consume.getStatus())) {
                case 1:
                    openReviewDetail(consume.getId());
                    break;
                case 2:
                    //已撤回，进入详情查看
                    openRevokeDetail(consume);
                    break;
                case 3:
                case 7:
                    // Statuses 3 and 7 are handled the same way: with no transfer voucher the
                    // review detail opens, otherwise the remit review detail opens.
                    if (TextUtils.isEmpty(consume.getTransferVoucher())) {
                        //未上传打款凭证
                        openReviewDetail(consume.getId());
                    } else {
                        openRemitReviewDetail(consume.getId());
                    }
                    break;
                case 5:
                    openRemitReviewDetail(consume.getId());
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Reads consumes directly, so every change to that list must be followed by
     * notifyDataSetChanged.
     */
    private class FormAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public FormAdapter() {

            inflater = LayoutInflater.from(ConsumeFormsActivity.this);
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

            FormViewHolder viewHolder;
            // Inflates and caches the child views only when no recycled row is given; a recycled
            // row brings its holder in its tag.
            if (convertView == null) {
                viewHolder = new FormViewHolder();
                convertView = inflater.inflate(R.layout.item_list_consume_forms, null);
                viewHolder.userIdText = convertView.findViewById(R.id.tv_user_id);
                viewHolder.titleText = convertView.findViewById(R.id.tv_title);
                viewHolder.timeText = convertView.findViewById(R.id.tv_time);
                viewHolder.statusText = convertView.findViewById(R.id.tv_status);
                viewHolder.totalText = convertView.findViewById(R.id.tv_total);
                viewHolder.statusLayout = convertView.findViewById(R.id.rly_status1);
                viewHolder.actionLayout = convertView.findViewById(R.id.lly_status2);
                viewHolder.certificateText = convertView.findViewById(R.id.tv_consume_certificate);
                viewHolder.withdrawText = convertView.findViewById(R.id.tv_withdraw);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (FormViewHolder) convertView.getTag();
            }

            ConsumeVo consume = consumes.get(position);

            viewHolder.userIdText.setText(consume.getUserCode());
            viewHolder.titleText.setText(consume.getCommodityName());
            viewHolder.timeText.setText(DateUtil.formatUnixTime(StringUtil.toLong(consume.getCreateTime()), "MM-dd"));
            viewHolder.totalText.setText(StringUtil.formatAmount(consume.getConsumptionMoney()));

            // Each branch sets every visibility it relies on, because a recycled row may still
            // carry another status's layout. Status 0 shows the certificate and withdraw buttons,
            // and status 4 shows the remit button with withdraw hidden; INVISIBLE still keeps its
            // space in the layout.
            if (StringUtil.toInt(consume.getStatus()) == 0) {
                viewHolder.actionLayout.setVisibility(View.VISIBLE);
                viewHolder.statusLayout.setVisibility(View.GONE);
                viewHolder.certificateText.setText(getString(R.string.str_consume_certificate));
                // Tags are rewritten on every bind so that a recycled button reports its current
                // row, not the row it was first made for.
                viewHolder.certificateText.setTag(position);
                viewHolder.certificateText.setOnClickListener(actionClickListener);
                viewHolder.withdrawText.setVisibility(View.VISIBLE);
                viewHolder.withdrawText.setTag(position);
                viewHolder.withdrawText.setOnClickListener(revokeClickListener);
            } else if (StringUtil.toInt(consume.getStatus()) == 4) {
                //可上传打款凭证
                viewHolder.actionLayout.setVisibility(View.VISIBLE);
                viewHolder.statusLayout.setVisibility(View.GONE);
                viewHolder.certificateText.setText(getString(R.string.str_remit_certificate));
                viewHolder.certificateText.setTag(position);
                viewHolder.certificateText.setOnClickListener(actionClickListener);
                viewHolder.withdrawText.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.actionLayout.setVisibility(View.GONE);
                viewHolder.statusLayout.setVisibility(View.VISIBLE);
                // For every other status only the status line is shown, with its text taken from
                // ConsumeStatusText.
                viewHolder.statusText.setText(ConsumeStatusText.describeStatus(ConsumeFormsActivity.this, consume));
            }
            return convertView;
        }
    }


    static class FormViewHolder {

        TextView userIdText;
        TextView titleText;
        TextView timeText;
        TextView totalText;
        TextView statusText;
        RelativeLayout statusLayout;
        LinearLayout actionLayout;
        TextView certificateText;
        TextView withdrawText;
    }

    /**
     * Turns API messages into activity calls; WeakHandler passes the activity into onMessage.
     */
    private static class FormHandler extends WeakHandler<ConsumeFormsActivity> {

        public FormHandler(ConsumeFormsActivity activity) {
            super(activity);
        }

        @Override
        public void onMessage(ConsumeFormsActivity activity, Message msg) {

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
     * Created with the activity instance and passed to every list request as the reply target.
     */
    private FormHandler handler = new FormHandler(this);
}
