/*
 * Shows the shop classification groups as a plain text list, loaded once from BusinessApi when the
 * screen opens. initViews wires the views and turns on the refresh indicator, and the refresh
 * listener calls loadData. The API reports back through CategoryHandler with what code 225363 for
 * a response or 225364 for an error, and the handler passes them to handleResult or onLoadError.
 * The groups list is shared by handleResult, the adapter and the click listener. With a positive
 * requestCode extra the screen acts as a picker and returns the tapped group; otherwise it opens
 * BusinessCategoryActivity for that group.
 */
package com.elmevan.exsd.business.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.aspsine.swipetoloadlayout.OnRefreshListener;
import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.elmevan.exsd.R;
import com.elmevan.exsd.business.api.BusinessApi;
import com.elmevan.exsd.business.vo.BusinessGroupVo;
import com.elmevan.exsd.common.activity.base.BaseActivity;
import com.elmevan.exsd.common.util.DeviceUtil;
import com.elmevan.exsd.common.util.WeakHandler;
import com.elmevan.exsd.common.view.LoadDataView;
import com.elmevan.exsd.common.vo.BaseVo;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * 全部分类
 */
public class BusinessAllCategoryActivity extends BaseActivity {

    /**
     * The swipe layout wraps the list; it is also the content view that LoadDataView swaps with
     * its status views.
     */
    private SwipeToLoadLayout swipeLayout;
    private LoadDataView loadDataView;

    /**
     * The one list instance that the adapter and the click listener read. handleResult clears and
     * refills it in place instead of replacing it.
     */
    private List<BusinessGroupVo> groups;
    private CategoryAdapter adapter;

    private int requestCode;

    /**
     * Every response stops the indicators and turns off pull-to-refresh, so only LoadDataView's
     * retry can start another load.
     */
    private void handleResult(Message msg) {
        stopRefreshing();
        swipeLayout.setRefreshEnabled(false);
        BaseVo<List<BusinessGroupVo>> result = (BaseVo<List<BusinessGroupVo>>)msg.obj;
        if (result == null) {
            loadDataView.showLoadFailed();
        } else if ("10000".equals(result.getCode())) {
            groups.clear();
            groups.addAll(result.getData());

            // An empty result shows the no-data view, but the adapter is still notified so any
            // earlier rows disappear.
            if (groups.size() == 0) {
                loadDataView.showNoData();
            }

            adapter.notifyDataSetChanged();
        } else {
            loadDataView.showLoadFailed();
        }
    }

    private void loadData() {
        if (DeviceUtil.isNetworkAvailable(this)) {
            Type type = new TypeToken<BaseVo<List<BusinessGroupVo>>>(){}.getType();
            // The two ints are the what codes CategoryHandler switches on, so they must match its
            // case labels.
            BusinessApi.getInstance().listShopClassifications(handler, null, 225363, 225364, type);
        } else {
            loadDataView.showNoNetwork();
        }
    }

    private void onLoadError() {
        stopRefreshing();
        loadDataView.showLoadFailed();
    }

    private void stopRefreshing() {
        swipeLayout.setRefreshing(false);
        swipeLayout.setLoadingMore(false);
    }

    public void initViews() {
        ((TextView)findViewById(R.id.tv_left)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView)findViewById(R.id.tv_title)).setText(getResources().getString(R.string.str_business_all_category));
        swipeLayout = findViewById(R.id.swipe_to_loadlayouts);
        loadDataView = findViewById(R.id.fly_status);
        // Retry makes the list visible again, shows the refresh indicator and requests the data
        // again.
        loadDataView.setLoadingView(swipeLayout, new LoadDataView.LoadDataViewListener() {
            @Override
            public void onRetry() {
                swipeLayout.setVisibility(View.VISIBLE);
                swipeLayout.setRefreshing(true);
                loadData();
            }
        });

        swipeLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData();
            }
        });

        ListView listView = findViewById(R.id.swipe_target);
        adapter = new CategoryAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Picker mode: BusinessApplyActivity passes requestCode 6 and reads this extra
                // back with getSerializableExtra.
                if (requestCode > 0) {
                    Intent data = new Intent();
                    data.putExtra("businessGroup", groups.get(position));
                    setResult(RESULT_OK, data);
                    finish();
                } else {
                    Intent intent = new Intent(BusinessAllCategoryActivity.this, BusinessCategoryActivity.class);
                    // The id is sent as a string, so an id of 12 becomes "12".
                    intent.putExtra("classificationId", "" + groups.get(position).getId());
                    intent.putExtra("classificationName", groups.get(position).getName());
                    startActivity(intent);
                }
            }
        });

        // Only pull-to-refresh is used, because the whole list arrives in one response and there
        // is no load-more paging.
        swipeLayout.setRefreshEnabled(true);
        swipeLayout.setLoadMoreEnabled(false);
        swipeLayout.setRefreshing(true);
    }

    public void initData() {
        // A missing extra gives 0, which selects browse mode in the item click listener.
        requestCode = getIntent().getIntExtra("requestCode", 0);
        groups = new ArrayList<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_business_all_category);
        // initData must run first: setAdapter in initViews makes the adapter read groups, which
        // would still be null otherwise.
        initData();
        initViews();
    }

    class CategoryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return groups.size();
        }

        @Override
        public Object getItem(int position) {
            return groups.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are bare TextViews built in code. A recycled convertView is assumed to be one
            // of them and only gets new text. The padding values are raw pixels.
            TextView tv = null;
            if (convertView == null) {
                tv = new TextView(BusinessAllCategoryActivity.this);
                tv.setPadding(80, 40, 0, 40);
                tv.setTextSize(14.0f);
                tv.setTextColor(BusinessAllCategoryActivity.this.getResources().getColor(R.color.color_000000));
                convertView = tv;
            } else {
                tv = (TextView)convertView;
            }

            tv.setText(groups.get(position).getName());
            return convertView;
        }
    }

    private CategoryHandler handler = new CategoryHandler(this);

    private static class CategoryHandler extends WeakHandler<BusinessAllCategoryActivity> {

        public CategoryHandler(BusinessAllCategoryActivity owner) {
            super(owner);
        }

        @Override
        public void onMessage(BusinessAllCategoryActivity owner, Message msg) {
            // Any other what code is ignored.
            switch (msg.what) {
                case 225363:
                    owner.handleResult(msg);
                    break;
                case 225364:
                    owner.onLoadError();
                    break;
            }
        }
    }
}
