/*
 * Shows one type of message as a paged, pull-to-refresh list and reports unread messages back to
 * the server as read. Swipe gestures and the retry button reset or advance pageNum and call
 * requestList. The reply comes back through MessageHandler to handleListResponse or
 * handleListError, chosen by message code. handleListResponse replaces the list on page 1 and
 * appends otherwise; while the page is visible to the user it also calls markUnreadAsRead. The
 * messages list is shared between the loader and MessageAdapter, so initData must create it before
 * the adapter is built and before any response arrives.
 */
package com.elmevan.exsd.message.fragment;

import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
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
import com.elmevan.exsd.common.fragment.base.BaseFragment;
import com.elmevan.exsd.common.util.DateUtil;
import com.elmevan.exsd.common.util.DeviceUtil;
import com.elmevan.exsd.common.util.Logger;
import com.elmevan.exsd.common.util.RequestParams;
import com.elmevan.exsd.common.util.StringUtil;
import com.elmevan.exsd.common.util.WeakHandler;
import com.elmevan.exsd.common.view.LoadDataView;
import com.elmevan.exsd.common.vo.BaseListVo;
import com.elmevan.exsd.common.vo.BaseVo;
import com.elmevan.exsd.common.vo.ListVo;
import com.elmevan.exsd.message.api.MessageApi;
import com.elmevan.exsd.message.vo.MessageVo;
import com.google.gson.reflect.TypeToken;

import org.json.JSONArray;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * desc : 消息管理  Fragment
 */

public class MessageFragment extends BaseFragment {
    private SwipeToLoadLayout swipeLayout;
    private ListView listView;
    private View rootView;
    private MessageAdapter adapter;
    private List<MessageVo> messages;
    private MessageHandler handler = new MessageHandler(this);
    private LoadDataView loadView;
    /**
     * Last value passed to setUserVisibleHint; it gates marking messages read after a load, so
     * nothing is marked while the page is hidden.
     */
    private boolean userVisible;

    /**
     * Read from the arguments in onCreate and sent with every list request.
     */
    private int messageType;
    /**
     * 1-based page of the next or last list request; refresh and retry reset it to 1.
     */
    private int pageNum = 1;
    /**
     * Total page count from the last successful response; onLoadMore stops advancing once pageNum
     * reaches it.
     */
    private int totalPages = 1;


    /**
     * Wraps the ids in a JSONArray under "ids", so {3, 7} becomes [3,7]; if put throws, the error
     * is logged and the params go out without ids.
     */
    private RequestParams buildReadParams(Integer[] ids) {
        RequestParams params = new RequestParams(getActivity());
        try {
            params.put("ids", new JSONArray(Arrays.asList(ids)));
        } catch (Exception e) {
            Logger.debug("MessageFragment", e.toString());
        }
        return params;
    }

    /**
     * Stores messageType in the arguments bundle so onCreate can read it back, including when the
     * system recreates the fragment.
     */
    public static MessageFragment newInstance(int messageType) {
        Bundle bundle = new Bundle();
        bundle.putInt("messageType", messageType);
        MessageFragment f = new MessageFragment();
        f.setArguments(bundle);
        return f;
    }

    /**
     * Any reply first ends both the refresh and the load-more spinner; then a null body or a code
     * other than "10000" shows the failed view.
     */
    private void handleListResponse(Message msg) {
        stopRefreshing();
        BaseListVo<MessageVo> resp = (BaseListVo<MessageVo>) msg.obj;
        if (resp == null) {
            loadView.showLoadFailed();
            return;
        }
        if ("10000".equals(resp.getCode())) {
            ListVo<MessageVo> data = resp.getData();
            // Updated on each success so the load-more check uses the latest count.
            totalPages = data.getTotalPage();
            // Page 1 (refresh or retry) replaces the list and later pages append; with a page size
            // of 20, page 3 brings the list to up to 60 items.
            if (pageNum == 1) {
                messages.clear();
            }
            messages.addAll(data.getList());
            // An empty result shows the no-data view; the adapter is notified either way.
            adapter.notifyDataSetChanged();
            if (messages.size() == 0) {
                loadView.showNoData();
            } else {
                // Messages are marked read only while the user can see the page; otherwise
                // setUserVisibleHint does it when the page becomes visible.
                if (userVisible) {
                    markUnreadAsRead();
                }
            }
        } else {
            loadView.showLoadFailed();
        }

    }

    /**
     * Caches the row's views in its tag so recycled rows skip findViewById.
     */
    static class ViewHolder {
        TextView titleView;
        TextView timeView;
        LinearLayout container;
    }

    /**
     * Both flags follow the argument: true re-enables load-more after the last page turned it off,
     * false ends the current load and blocks further ones.
     */
    private void setLoadMoreState(boolean state) {
        swipeLayout.setLoadingMore(state);
        swipeLayout.setLoadMoreEnabled(state);
    }

    private void handleReadResponse(Message msg) {

    }

    /**
     * Returns, in list order, the ids of messages whose isRead parses to 0; a list that is still
     * null gives an empty result.
     */
    private List<Integer> collectUnreadIds() {
        List<Integer> ids = new ArrayList<>();
        if (messages != null) {
            for (MessageVo value : messages) {
                if (StringUtil.toInt(value.getIsRead()) == 0) {
                    ids.add(value.getId());
                }
            }
        }
        return ids;
    }

    /**
     * Without a network only the no-network view is shown and no request is made. The TypeToken
     * keeps the generic type BaseListVo<MessageVo>, which erasure would otherwise lose, so the
     * reply can be parsed into it; 327681 and 327682 are the success and error codes
     * MessageHandler switches on.
     */
    private void requestList() {
        if (!DeviceUtil.isNetworkAvailable(getActivity())) {
            loadView.showNoNetwork();
            return;
        }
        Type type = new TypeToken<BaseListVo<MessageVo>>() {
        }.getType();
        MessageApi.getInstance().loadMessageList(handler,buildListParams(),
                327681, 327682, type);
    }

    /**
     * Request body: the current pageNum, a fixed page size of 20 and this fragment's messageType;
     * errors from put are only logged.
     */
    private RequestParams buildListParams() {
        RequestParams params = new RequestParams(getActivity());
        try {
            params.put("page", pageNum);
            params.put("pageSize", 20);
            params.put("messageType", messageType);
        } catch (Exception e) {
            Logger.debug("MessageFragment", e.toString());
        }
        return params;
    }

    /**
     * A failed list request ends the spinners and shows the failed view; the list already shown is
     * kept.
     */
    private void handleListError() {
        stopRefreshing();
        loadView.showLoadFailed();
    }

    /**
     * Clears both spinners, because a reply may answer either a refresh or a load-more.
     */
    private void stopRefreshing() {
        swipeLayout.setRefreshing(false);
        swipeLayout.setLoadingMore(false);

    }

    /**
     * Sends one request carrying every unread id and skips the call when there are none.
     * buildReadParams supplies the "ids" payload.
     */
    private void markUnreadAsRead() {
        List<Integer> unreadIds = collectUnreadIds();
        Integer[] ids = unreadIds.toArray(new Integer[] {});
        if (ids.length == 0) {
            return;
        }
        if (!DeviceUtil.isNetworkAvailable(getActivity())) {
            loadView.showNoNetwork();
            return;
        }
        Type type = new TypeToken<BaseVo>() {
        }.getType();
        // What codes 327685 and 327686 are routed to handleReadResponse and handleReadError.
        MessageApi.getInstance().readMessage(handler, buildReadParams(ids),
                327685, 327686, type);

    }

    private void handleReadError() {

    }

    /**
     * Wires up the swipe layout, the list and the status view; it relies on rootView already being
     * inflated and on messages having been set by initData.
     */
    public void initView() {
        swipeLayout = rootView.findViewById(R.id.swipe_to_loadlayout);
        swipeLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh restarts at page 1 and re-enables load-more in case the last page had
                // disabled it.
                setLoadMoreState(true);
                pageNum = 1;
                requestList();
            }
        });

        swipeLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // On the last page load-more is switched off instead of sending a request;
                // otherwise the next page is fetched and handleListResponse appends it. With
                // totalPages 3, pulls made at pages 1 and 2 fetch pages 2 and 3, and a pull at
                // page 3 disables load-more.
                if (pageNum == totalPages) {
                    setLoadMoreState(false);
                } else {
                    pageNum++;
                    requestList();
                }
            }
        });
        swipeLayout.setRefreshEnabled(true);
        swipeLayout.setLoadMoreEnabled(true);
        adapter = new MessageAdapter();
        listView = rootView.findViewById(R.id.swipe_target);
        listView.setAdapter(adapter);

        loadView = rootView.findViewById(R.id.fly_status);
        // Retry from the status view makes the list visible again and reloads from page 1.
        loadView.setLoadingView(swipeLayout, new LoadDataView.RetryListener() {
            @Override
            public void onRetry() {
                swipeLayout.setVisibility(View.VISIBLE);
                swipeLayout.setRefreshing(true);
                pageNum = 1;
                requestList();
            }
        });
        // The fragment starts in the refreshing state; stopRefreshing clears it once a list reply
        // or error arrives.
        swipeLayout.setRefreshing(true);
    }

    /**
     * Must run before initView, because MessageAdapter reads messages in getCount.
     */
    public void initData() {
        messages = new ArrayList<MessageVo>();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Expects the bundle written by newInstance; messageType is the key stored there.
        messageType = bundle.getInt("messageType");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated and set up only once and is cached in rootView, so returning to the
        // fragment reuses the list and its data instead of rebuilding them.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_message, container, false);
            initData();
            initView();
        }
        return rootView;
    }

    /**
     * Called as the page is shown or hidden; becoming visible with data loaded triggers the read
     * report. The null check on messages covers calls made before onCreateView.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        this.userVisible = isVisibleToUser;
        if (isVisibleToUser && messages != null) {
            markUnreadAsRead();
        }
    }

    /**
     * Reads the fragment's messages list directly, so calling notifyDataSetChanged after changing
     * that list is enough to redraw.
     */
    private class MessageAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public MessageAdapter() {
            this.inflater = LayoutInflater.from(getActivity());
        }

        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public Object getItem(int position) {
            return messages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.item_list_message, null);
                holder.titleView = convertView.findViewById(R.id.tv_title);
                holder.timeView = convertView.findViewById(R.id.tv_time);
                holder.container = convertView.findViewById(R.id.lly_container);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The content is rendered as HTML; pushTime is parsed from a Unix-time string and
            // shown as "yyyy-MM-dd HH:mm".
            MessageVo vo = messages.get(position);
            holder.titleView.setText(Html.fromHtml(vo.getMessageContent()));
            holder.timeView.setText(DateUtil.formatUnixTime(StringUtil.toLong(vo.getPushTime()),
                    "yyyy-MM-dd HH:mm"));
            // Unread rows (isRead parsing to 0) get the light color_f1faff background and all
            // others white; both branches set a colour because rows are recycled.
            if (StringUtil.toInt(vo.getIsRead()) == 0) {
                holder.container.setBackgroundColor(getResources().getColor(R.color.color_f1faff));

            } else {
                holder.container.setBackgroundColor(getResources().getColor(R.color.color_ffffff));
            }
            return convertView;
        }
    }

    /**
     * onMessage receives the owning fragment and sends each what code to the matching handler
     * method; unknown codes are ignored.
     */
    private static class MessageHandler extends WeakHandler<MessageFragment> {
        public MessageHandler(MessageFragment owner) {
            super(owner);
        }

        @Override
        public void onMessage(MessageFragment owner, Message msg) {
            switch (msg.what) {
                case 327681:
                    owner.handleListResponse(msg);
                    break;
                case 327682:
                    owner.handleListError();
                    break;
                case 327685:
                    owner.handleReadResponse(msg);
                    break;
                case 327686:
                    owner.handleReadError();
                    break;
                default:
                    break;
            }
        }
    }
}
