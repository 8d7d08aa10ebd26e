/*
 * Shows a paged, pull-to-refresh list of the shops in one classification, which the launching
 * intent supplies, and opens a shop's detail screen when a row is tapped. onCreate reads the
 * intent extras before building the views. requestShops is reached from the refresh, load-more and
 * retry listeners. The API reports back through MessageHandler under one of two message codes,
 * which route to handleResponse or showLoadError. The listeners, buildParams and the adapter all
 * share currentPage, totalPages and the shops list.
 */
package com.elmevan.exsd.business.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.aspsine.swipetoloadlayout.OnLoadMoreListener;
import com.aspsine.swipetoloadlayout.OnRefreshListener;
import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.elmevan.exsd.R;
import com.elmevan.exsd.business.api.BusinessApi;
import com.elmevan.exsd.business.vo.BusinessSimpleVo;
import com.elmevan.exsd.common.activity.base.BaseActivity;
import com.elmevan.exsd.common.util.DeviceUtil;
import com.elmevan.exsd.common.util.ImageOptions;
import com.elmevan.exsd.common.util.Logger;
import com.elmevan.exsd.common.util.RequestParams;
import com.elmevan.exsd.common.util.StringUtil;
import com.elmevan.exsd.common.util.WeakHandler;
import com.elmevan.exsd.common.view.LoadDataView;
import com.elmevan.exsd.common.vo.BaseListVo;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class BusinessCategoryActivity extends BaseActivity {

    private final String TAG = "BusinessCategoryActivity";

    /**
     * Receives the API callbacks as Message objects; WeakHandler is given this activity as its
     * owner.
     */
    private MessageHandler handler = new MessageHandler(this);

    /**
     * classificationId is sent as a request parameter, and categoryName becomes the screen title;
     * both come from intent extras.
     */
    private String classificationId;
    private String categoryName;

    private SwipeToLoadLayout swipeLayout;
    private ListView listView;
    private BusinessListAdapter adapter;
    private List<BusinessSimpleVo> shops;
    private LoadDataView loadDataView;

    /**
     * currentPage is the 1-based page last requested. totalPages starts at 1, so a load-more
     * before any response only disables loading more.
     */
    private int currentPage = 1;
    private int totalPages = 1;

    /**
     * Whatever the outcome, the refresh and load-more spinners stop first. A null result or any
     * code other than "10000" shows the failure view.
     */
    private void handleResponse(Message msg) {
        resetLoadingState();
        swipeLayout.setRefreshing(false);
        BaseListVo<BusinessSimpleVo> vo = (BaseListVo<BusinessSimpleVo>) msg.obj;
        if (vo == null) {
            loadDataView.showLoadFailed();
        } else if ("10000".equals(vo.getCode())) {
            totalPages = vo.getData().getTotalPage();
            // Only page 1 clears the list, so a refresh replaces stale rows while later pages
            // append; for example, a page 2 response of 20 shops takes the list from 20 to 40.
            if (currentPage == 1) {
                shops.clear();
            }
            shops.addAll(vo.getData().getList());
            // The empty state depends on the combined list, so an empty later page does not show
            // it while earlier rows exist.
            if (shops.size() == 0) {
                loadDataView.showNoData();
            }
            adapter.notifyDataSetChanged();
        } else {
            loadDataView.showLoadFailed();
        }
    }

    /**
     * Passing true on refresh turns load-more back on after it was disabled at the last page;
     * passing false stops its spinner and disables the gesture.
     */
    private void setLoadMoreState(boolean state) {
        swipeLayout.setLoadingMore(state);
        swipeLayout.setLoadMoreEnabled(state);
    }

    /**
     * When offline, the no-network view is shown and no request is made. The two numbers are the
     * success and error message codes that MessageHandler switches on. The TypeToken carries the
     * generic BaseListVo type for parsing.
     */
    private void requestShops() {
        if (DeviceUtil.isNetworkAvailable(this)) {
            final Type type =
                    new TypeToken<BaseListVo<BusinessSimpleVo>>() {
                    }.getType();
            BusinessApi.getInstance().queryShopsById(handler, buildParams(),
                    225362, 225363, type);
        } else {
            loadDataView.showNoNetwork();
        }
    }

    /**
     * The page comes from currentPage and the page size is fixed at 20. An exception from put is
     * only logged, so the params may be returned partly filled.
     */
    private RequestParams buildParams() {
        RequestParams params = new RequestParams(this);
        try {
            params.put("classificationId", classificationId);
            params.put("page", currentPage);
            params.put("pageSize", 20);
        } catch (Exception e) {
            Logger.debug(TAG, e.toString());
        }
        return params;
    }

    private void showLoadError() {
        resetLoadingState();
        loadDataView.showLoadFailed();
    }

    private void resetLoadingState() {
        swipeLayout.setRefreshing(false);
        swipeLayout.setLoadingMore(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_business_category);
        readIntent();
        initViews();
    }

    /**
     * swipeLayout and loadDataView are assigned before any listener that uses them is attached.
     * The adapter is created after readIntent has set up shops, because the adapter reads that
     * list.
     */
    public void initViews() {
        TextView tvLeft = findViewById(R.id.tv_left);
        tvLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        LinearLayout llySearch = findViewById(R.id.lly_search);
        llySearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(BusinessCategoryActivity.this, BusinessSearchActivity.class));
            }
        });
        TextView tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(categoryName);

        swipeLayout = findViewById(R.id.swipe_to_loadlayout);
        loadDataView = findViewById(R.id.fly_status);
        // Retry makes the swipe layout visible again and restarts from page 1, so handleResponse
        // replaces the list rather than appending to it.
        loadDataView.setLoadingView(swipeLayout, new LoadDataView.LoadDataViewListener() {
            @Override
            public void onRetry() {
                swipeLayout.setVisibility(View.VISIBLE);
                swipeLayout.setRefreshing(true);
                currentPage = 1;
                requestShops();
            }
        });
        swipeLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh re-enables load-more and resets to page 1 before requesting.
                setLoadMoreState(true);
                currentPage = 1;
                requestShops();
            }
        });

        swipeLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Load-more stops once the last fetched page reaches totalPages from the latest
                // response, also when an empty category reports zero pages.
                if (currentPage >= totalPages) {
                    setLoadMoreState(false);
                } else {
                    // The page is incremented before the request so that buildParams sends the
                    // next page; for example, with currentPage 1 and totalPages 3, page 2 is
                    // requested.
                    currentPage++;
                    requestShops();
                }
            }
        });

        swipeLayout.setRefreshEnabled(true);
        swipeLayout.setLoadMoreEnabled(true);
        listView = findViewById(R.id.swipe_target);
        adapter = new BusinessListAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(BusinessCategoryActivity.this, BusinessCategoryDetailActivity.class);
                // The position indexes shops directly, the same list the adapter draws from.
                intent.putExtra("shopsId", shops.get(position).getId());
                startActivity(intent);
            }
        });
        // Puts the layout into its refreshing state as the screen opens.
        swipeLayout.setRefreshing(true);
    }

    /**
     * shops is created here, so this must run before initViews, whose adapter calls shops.size().
     */
    public void readIntent() {
        Intent intent = getIntent();
        classificationId = intent.getStringExtra("classificationId");
        categoryName = intent.getStringExtra("classificationName");
        shops = new ArrayList<BusinessSimpleVo>();
    }

    /**
     * The rows read the activity's shops list live, so new data appears only after
     * notifyDataSetChanged in handleResponse.
     */
    class BusinessListAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private DisplayImageOptions imageOptions;

        public BusinessListAdapter() {
            inflater = LayoutInflater.from(BusinessCategoryActivity.this);
            // The display options take 3dp converted to pixels for the current screen density.
            imageOptions = ImageOptions.displayerOptions(DeviceUtil.dp2px(BusinessCategoryActivity.this, 3f));
        }

        @Override
        public int getCount() {
            return shops.size();
        }

        @Override
        public Object getItem(int position) {
            return shops.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The item id is just the row position, because shops have no numeric id here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled row reuses the ViewHolder stored in its tag, so findViewById runs only
            // once per inflated row.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.item_list_business, null);
                holder.icon = convertView.findViewById(R.id.iv_icon);
                holder.name = convertView.findViewById(R.id.tv_name);
                holder.contact = convertView.findViewById(R.id.tv_contact);
                holder.category = convertView.findViewById(R.id.tv_category);
                holder.distance = convertView.findViewById(R.id.tv_distance);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.name.setText(shops.get(position).getShopsName());
            holder.contact.setText(shops.get(position).getShopsLinkphone());
            ImageLoader.getInstance().displayImage(shops.get(position).getFacadePhoto(),
                    holder.icon, imageOptions);
            // The category name is passed through StringUtil.toStr before it fills the format
            // string from resources.
            holder.category.setText(String.format(getString(R.string.str_category_format),
                    StringUtil.toStr(shops.get(position).getClassificationName())));
            return convertView;
        }
    }

    static class ViewHolder {
        TextView name;
        TextView contact;
        ImageView icon;
        TextView category;
        TextView distance;
    }

    /**
     * The handler is static and holds the activity through WeakHandler, which passes it to
     * onMessage as the owner. Message codes other than the two cases are ignored.
     */
    private static class MessageHandler extends WeakHandler<BusinessCategoryActivity> {
        public MessageHandler(BusinessCategoryActivity owner) {
            super(owner);
        }

        @Override
        public void onMessage(BusinessCategoryActivity owner, Message msg) {
            switch (msg.what) {
                case 225362:
                    owner.handleResponse(msg);
                    break;
                case 225363:
                    owner.showLoadError();
                    break;
            }
        }
    }
}
