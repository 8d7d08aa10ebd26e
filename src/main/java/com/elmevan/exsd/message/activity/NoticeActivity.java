/*
 * Shows the announcement list in a ListView with pull-to-refresh and load-more, fetching it page
 * by page through MessageApi. Each request passes the shared handler and a success/failure code
 * pair, and NoticeHandler sends each reply to the method that matches its code. pageIndex,
 * totalPage and the notices list are shared by the refresh, load-more and reply paths. Tapping a
 * row sends a mark-read request and opens the detail screen; the read reply reloads the list from
 * page 1. onResume performs the first load, so it runs again whenever the screen returns.
 */
package com.elmevan.exsd.message.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.aspsine.swipetoloadlayout.OnLoadMoreListener;
import com.aspsine.swipetoloadlayout.OnRefreshListener;
import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.elmevan.exsd.R;
import com.elmevan.exsd.business.adapter.NoticeAdapter;
import com.elmevan.exsd.common.activity.base.BaseActivity;
import com.elmevan.exsd.common.util.DeviceUtil;
import com.elmevan.exsd.common.util.Logger;
import com.elmevan.exsd.common.util.RequestParams;
import com.elmevan.exsd.common.util.ToastUtil;
import com.elmevan.exsd.common.util.WeakHandler;
import com.elmevan.exsd.common.view.LoadDataView;
import com.elmevan.exsd.common.vo.BaseListVo;
import com.elmevan.exsd.common.vo.BaseVo;
import com.elmevan.exsd.common.vo.ListVo;
import com.elmevan.exsd.message.api.MessageApi;
import com.elmevan.exsd.message.vo.MessageVo;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * 消息--公告
 */

public class NoticeActivity extends BaseActivity {

    private TextView titleView;// 标题
    private ListView listView;// 通知列表
    /**
     * Counts from 1. Every full reload sets it back to 1, which tells onNoticesLoaded to clear the
     * list before adding rows.
     */
    private int pageIndex = 1;// 页码
    /**
     * Replaced by the server's value on each successful load, then compared with pageIndex when
     * the user pulls to load more.
     */
    private int totalPage = 1;// 总页码

    private SwipeToLoadLayout swipeLayout;// 刷新控件
    private LoadDataView loadView;// 加载控件

    /**
     * The same instance is handed to the adapter in initViews. It is only cleared and appended to,
     * never replaced, so the adapter sees new rows after notifyDataSetChanged.
     */
    private ArrayList<MessageVo> notices;// 通知列表数据源
    private NoticeAdapter adapter;// 通知列表适配器
    private NoticeHandler handler = new NoticeHandler(this);

    private static class NoticeHandler extends WeakHandler<NoticeActivity> {

        public NoticeHandler(NoticeActivity owner) {
            super(owner);
        }

        @Override
        public void onMessage(NoticeActivity owner, Message msg) {
            // These codes must match the pairs passed in loadNotices and markRead. A code that
            // matches no case is dropped.
            switch (msg.what) {
                case 225321: {
                    owner.onNoticesLoaded(msg);
                    break;
                }
                case 225328: {
                    owner.onLoadFailed();
                    break;
                }
                case 225337: {
                    owner.onReadDone(msg);
                    break;
                }
                case 225344: {
                    owner.onMarkReadFinished();
                    break;
                }
            }
        }
    }

    private void onMarkReadFinished() {
    }

    /**
     * Refetches from page 1 so the read state comes from the server. The new rows
     * are drawn later in onNoticesLoaded; this call only redraws the old data.
     */
    private void onReadDone(Message msg) {
        /*修改消息列表显示源*/
        pageIndex = 1;
        loadNotices();
        adapter.notifyDataSetChanged();
    }

    /**
     * 设置加载更多状态
     *
     * @param loadingNext 表示是否还加载下一页
     */
    private void setLoadingState(boolean loadingNext) {
        // One flag drives both settings. False stops the spinner and also disables load-more until
        // a pull-to-refresh passes true again or the screen resumes.
        swipeLayout.setLoadingMore(loadingNext);
        swipeLayout.setLoadMoreEnabled(loadingNext);
    }

    /**
     * 标记通知已读
     *
     * @param noticeId 通知id
     */
    private void markRead(int noticeId) {
        // When offline, only a toast appears. The item click still opens the detail screen.
        boolean isConnected = DeviceUtil.isNetworkAvailable(this);
        if (isConnected) {
            Type type = new TypeToken<BaseVo>() {
            }.getType();

            // A successful read reply arrives as 225337 and triggers onReadDone, which reloads the
            // list.
            MessageApi.getInstance().markMessageRead(handler, buildReadParams(noticeId), 225337,
                    225344, type);
        } else {
            ToastUtil.show(this, R.string.str_internet_error);
        }
    }

    /**
     * 已读请求参数
     *
     * @param noticeId 通知id
     * @return 请求参数
     */
    private RequestParams buildReadParams(int noticeId) {
        RequestParams params = new RequestParams(this);
        // An exception from put is only logged, and the request still goes out with whatever was
        // added before the failure.
        try {
            params.put("ids", noticeId);
        } catch (Exception e) {
            Logger.debug("NoticeActivity", e.toString());
        }

        return params;
    }

    /**
     * 消息列表加载成功
     *
     * @param msg 返回结果
     */
    private void onNoticesLoaded(Message msg) {
        stopRefreshing();
        // The cast relies on the BaseListVo type token given in loadNotices. A null object counts
        // as a failed load.
        BaseListVo listVo = (BaseListVo) msg.obj;
        if (listVo == null) {
            loadView.showLoadFailed();
        } else {
            // Only code "10000" is treated as success. Any other code shows the failure view and
            // leaves the current rows as they are.
            if ("10000".equals(listVo.getCode())) {
                ListVo vo = listVo.getData();
                /*从服务器获取总页数*/
                totalPage = vo.getTotalPage();

                // Page 1 replaces the rows and later pages are appended. For example, after pages
                // 1 and 2 (40 rows), a refresh sets pageIndex to 1, so the reply clears the list
                // and adds 20 rows.
                if (pageIndex == 1) {
                    notices.clear();
                }
                notices.addAll(vo.getList());
                /*列表为空，说明无数据*/
                if (notices.size() == 0) {
                    loadView.showNoData();
                }
                adapter.notifyDataSetChanged();
            } else {
                loadView.showLoadFailed();
            }
        }
    }

    /**
     * 消息列表加载失败
     */
    private void onLoadFailed() {
        stopRefreshing();
        loadView.showLoadFailed();
    }

    /**
     * 请求通知列表数据
     */
    private void loadNotices() {
        boolean isConnected = DeviceUtil.isNetworkAvailable(this);
        if (isConnected) {
            Type type = new TypeToken<BaseListVo<MessageVo>>() {
            }.getType();

            MessageApi.getInstance().loadMessageListPaged(handler, buildNoticeParams(), 225321,
                    225328, type);
        } else {
            // Offline, the status view shows the no-network state and no request is sent.
            loadView.showNoNetwork();
        }
    }

    /**
     * 列表请求参数
     *
     * @return 请求参数
     */
    private RequestParams buildNoticeParams() {
        RequestParams params = new RequestParams(this);
        try {
            // Fixed filter "1" with 20 rows per page. For example, page 2 returns rows 21 to 40.
            params.put("messageType", "1");
            params.put("page", pageIndex);
            params.put("pageSize", 20);
        } catch (Exception e) {
            Logger.debug("NoticeActivity", e.toString());
        }
        return params;
    }

    /**
     * 关闭刷新状态
     */
    private void stopRefreshing() {
        // Both spinners are cleared whichever one started, because one reply code serves both
        // refresh and load-more.
        swipeLayout.setRefreshing(false);
        swipeLayout.setLoadingMore(false);
    }

    /**
     * 重新加载数据
     */
    private void refreshNotices() {
        // Used by the retry button. It shows the list area again and hides the status view before
        // restarting from page 1.
        swipeLayout.setVisibility(View.VISIBLE);
        loadView.setVisibility(View.GONE);
        swipeLayout.setRefreshing(true);
        pageIndex = 1;
        loadNotices();
    }

    @Override
    public void initViews() {
        loadView = findViewById(R.id.fly_status);// 加载视图
        titleView = findViewById(R.id.tv_title);
        titleView.setText(getString(R.string.main_tab_gg));

        TextView backTv = findViewById(R.id.tv_left);
        backTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        swipeLayout = findViewById(R.id.swipe_to_loadlayout);

        // 失败后重新加载
        loadView.setLoadingView(swipeLayout, new LoadDataView.RetryListener() {
            @Override
            public void onRetry() {
                refreshNotices();
            }
        });
        // 下拉刷新
        swipeLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                setLoadingState(true);
                pageIndex = 1;
                loadNotices();
            }
        });
        // 上拉加载更多
        swipeLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // For example, with totalPage 3, two pulls load pages 2 and 3. The third pull
                // finds pageIndex equal to 3 and turns load-more off.
                if (pageIndex == totalPage) {
                    setLoadingState(false);
                } else {
                    pageIndex++;
                    loadNotices();
                }
            }
        });
        swipeLayout.setRefreshEnabled(true);
        swipeLayout.setLoadMoreEnabled(true);

        listView = findViewById(R.id.swipe_target);

        adapter = new NoticeAdapter(this, notices);
        listView.setAdapter(adapter);

        // The spinner is started here, and the load that stops it begins in onResume.
        swipeLayout.setRefreshing(true);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                /*通知已读*/
                markRead(notices.get(position).getId());

                Intent intent = new Intent(NoticeActivity.this, NoticeDetailActivity.class);
                intent.putExtra("noticeId", notices.get(position).getId());
                startActivity(intent);
            }
        });
    }

    @Override
    public void initData() {
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice);
        // The list must exist before initViews, because the adapter is built there with this
        // instance.
        notices = new ArrayList<>();
        initViews();
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This is also the first load. It runs again on every return, for example from the detail
        // page, starting again at page 1 with load-more on again.
        pageIndex = 1;
        swipeLayout.setLoadMoreEnabled(true);
        loadNotices();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
