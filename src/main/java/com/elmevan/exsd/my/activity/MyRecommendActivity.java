/*
 * Lists the users recommended by the current user page by page, with the referrer's code and the
 * total count from the response shown above the list. Pull-to-refresh, load-more and the
 * LoadDataView retry set currentPage and call requestData, which sends page and pageSize to
 * RecommendApi. The reply comes back through MyRecommendHandler as message 225303 or 225304.
 * handleResponse clears infoList for page 1 and appends for later pages. The single
 * RecommendAdapter holds that same list, so after the first response a data-changed notice is
 * enough. initData is empty; requestData is called only from those three listeners.
 */
package com.elmevan.exsd.my.activity;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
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
import com.elmevan.exsd.common.util.DateUtil;
import com.elmevan.exsd.common.util.DeviceUtil;
import com.elmevan.exsd.common.util.Logger;
import com.elmevan.exsd.common.util.RequestParams;
import com.elmevan.exsd.common.util.StringUtil;
import com.elmevan.exsd.common.util.WeakHandler;
import com.elmevan.exsd.common.view.LoadDataView;
import com.elmevan.exsd.common.vo.BaseVo;
import com.elmevan.exsd.my.api.RecommendApi;
import com.elmevan.exsd.my.vo.MyRecommendInfoVo;
import com.elmevan.exsd.my.vo.MyRecommendVo;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * 我推荐的用户
 */
public class MyRecommendActivity extends BaseActivity {

    private TextView parentCodeView;
    private TextView childCountView;

    private SwipeToLoadLayout swipeLayout;//刷新栏
    private ListView listView;
    private LoadDataView loadDataView;//加载栏
    private final String tag = "MyRecommendActivity";//标识

    private RecommendAdapter adapter;
    /**
     * Passed by reference to RecommendAdapter, so clearing or appending here is what changes the
     * rows on screen.
     */
    private List<MyRecommendInfoVo> infoList = new ArrayList<>();//推荐用户列表
    /**
     * A 1-based page number, sent as "page". It is reset to 1 on refresh and retry and raised by
     * one on each load-more.
     */
    private int currentPage = 1;//当前页数
    /**
     * Taken from each successful response. It starts at 1, so a load-more before any reply
     * switches load-more off.
     */
    private int totalPage = 1;//总页数

    private MyRecommendHandler handler = new MyRecommendHandler(this);

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_left://返回
                    finish();
                    break;
            }
        }
    };

    /**
     * Ends both the refresh and load-more animations before handling the reply. A null object or a
     * code other than "10000" shows the load-failed view and leaves infoList unchanged. A
     * successful page 1 with no items shows the no-data view, but the header and adapter are still
     * updated so the old rows disappear.
     */
    private void handleResponse(Message msg) {
        stopRefreshing();
        swipeLayout.setRefreshing(false);
        BaseVo vo = (BaseVo) msg.obj;
        if (vo == null) {//请求失败
            loadDataView.showLoadFailed();
        } else {
            if ("10000".equals(vo.getCode())) {//请求成功
                MyRecommendVo myRecommendVo = (MyRecommendVo) vo.getData();
                int childCount = myRecommendVo.getTotal();//下级总人数
                String parentCode = myRecommendVo.getParentUserCode();//推荐人id
                totalPage = myRecommendVo.getTotalPage();//总页数
                if (currentPage == 1) {
                    infoList.clear();
                }
                infoList.addAll(myRecommendVo.getList());
                if (infoList.size() == 0) {//无数据
                    loadDataView.showNoData();
                }
                showRecommendList(parentCode, childCount, infoList);
            } else {//请求失败
                loadDataView.showLoadFailed();
            }
        }
    }

    /**
     * Creates the adapter on the first call only; after that the adapter already holds infoList.
     */
    private void showRecommendList(String parentCode, int childCount, List<MyRecommendInfoVo> list) {
        parentCodeView.setText(parentCode);
        childCountView.setText(childCount + "");
        if (adapter == null) {
            adapter = new RecommendAdapter(list);
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    private class RecommendAdapter extends BaseAdapter {
        private List<MyRecommendInfoVo> data = new ArrayList<>();
        private LayoutInflater inflater = LayoutInflater.from(MyRecommendActivity.this);

        public RecommendAdapter(List<MyRecommendInfoVo> list) {
            this.data = list;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            // Uses view recycling. A new row is inflated and its TextViews are stored in a
            // ViewHolder tag; a recycled row reuses that tag instead of looking the views up
            // again.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_list_my_recommend, null);
                viewHolder = new ViewHolder();
                viewHolder.idView = convertView.findViewById(R.id.tv_id);
                viewHolder.userCodeView = convertView.findViewById(R.id.tv_user_code);
                viewHolder.phoneView = convertView.findViewById(R.id.tv_telephone);
                viewHolder.nameView = convertView.findViewById(R.id.tv_name);
                viewHolder.dateView = convertView.findViewById(R.id.tv_data);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            MyRecommendInfoVo infoVo = data.get(position);
            // The shown number is 1-based, so position 0 shows "1".
            viewHolder.idView.setText((position + 1) + "");
            viewHolder.userCodeView.setText(infoVo.getUserCode());
            viewHolder.phoneView.setText(infoVo.getPhone());
            viewHolder.nameView.setText(infoVo.getRealName());
            // createTime arrives as a string, is converted with StringUtil.toLong, and is
            // formatted with the pattern MM-dd.
            viewHolder.dateView.setText(DateUtil.formatUnixTime(StringUtil.toLong(infoVo.getCreateTime()).longValue(), "MM-dd"));
            return convertView;
        }
    }

    static class ViewHolder {
        TextView idView;
        TextView userCodeView;
        TextView phoneView;
        TextView nameView;
        TextView dateView;
    }

    private static class MyRecommendHandler extends WeakHandler<MyRecommendActivity> {

        public MyRecommendHandler(MyRecommendActivity activity) {
            super(activity);
        }

        /**
         * These codes must match the 225303 and 225304 passed to requestRecommendList in
         * requestData. Any other code is ignored.
         */
        @Override
        public void onMessage(MyRecommendActivity activity, Message msg) {
            switch (msg.what) {
                case 225303://我的推荐成功
                    activity.handleResponse(msg);
                    break;
                case 225304://我的推荐失败
                    activity.showErrorView();
                    break;
            }
        }
    }

    /**
     * 请求推荐用户列表
     */
    private void requestData() {
        // Without a network no request is sent and the no-network view is shown. The TypeToken
        // subclass keeps the generic type, so the reply is parsed as BaseVo<MyRecommendVo>.
        if (DeviceUtil.isNetworkAvailable(this)) {//网络正常
            Type type = new TypeToken<BaseVo<MyRecommendVo>>() {
            }.getType();
            RecommendApi.getInstance().requestRecommendList(handler, buildParams(), 225303, 225304, type);
        } else {
            loadDataView.showNoNetwork();//显示无网络界面
        }
    }

    private RequestParams buildParams() {
        RequestParams params = new RequestParams(this);
        // Page size is fixed at 20. If put throws, the error is only logged and the params are
        // returned as they are.
        try {
            params.put("page", currentPage);
            params.put("pageSize", 20);
        } catch (Exception e) {
            Logger.debug(tag, e.toString());
        }
        return params;
    }

    /**
     * Handles message 225304 by stopping both animations and showing the load-failed view.
     */
    private void showErrorView() {
        stopRefreshing();
        loadDataView.showLoadFailed();
    }

    private void stopRefreshing() {
        swipeLayout.setRefreshing(false);
        swipeLayout.setLoadingMore(false);
    }

    public void initViews() {
        ((TextView) findViewById(R.id.tv_title)).setText(getString(R.string.str_my_recommends));
        ((TextView) findViewById(R.id.tv_left)).setOnClickListener(clickListener);
        swipeLayout = findViewById(R.id.swipe_to_loadlayouts);
        loadDataView = findViewById(R.id.fly_status);
        // Retry shows the swipe layout again, starts the refresh animation and requests page 1.
        loadDataView.setLoadingView(swipeLayout, new LoadDataView.LoadDataViewListener() {
            @Override
            public void onRetry() {
                swipeLayout.setVisibility(View.VISIBLE);
                swipeLayout.setRefreshing(true);
                currentPage = 1;
                requestData();
            }
        });
        parentCodeView = findViewById(R.id.tv_parent_code);
        childCountView = findViewById(R.id.tv_childCount);
        swipeLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                setLoadMoreState(true);
                currentPage = 1;
                requestData();
            }
        });
        swipeLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Load-more stops once currentPage reaches totalPage. A
                // pull-to-refresh turns it back on through setLoadMoreState(true).
                if (currentPage >= totalPage) {//已加载完毕，无后续数据
                    setLoadMoreState(false);
                } else {
                    // For example, with totalPage 3, two load-mores request pages 2 and 3, and a
                    // third load-more switches load-more off.
                    currentPage++;
                    requestData();
                }
            }
        });
        swipeLayout.setRefreshEnabled(true);
        swipeLayout.setLoadMoreEnabled(true);
        listView = findViewById(R.id.swipe_target);
        // The ListView shows the no-data layout whenever its adapter is missing or empty.
        listView.setEmptyView(findViewById(R.id.lly_no_data));
        swipeLayout.setRefreshing(true);
    }

    public void initData() {
    }

    /**
     * 设置加载更多状态
     */
    private void setLoadMoreState(boolean state) {
        swipeLayout.setLoadingMore(state);
        swipeLayout.setLoadMoreEnabled(state);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_recommend);
        initViews();
        initData();
    }
}
