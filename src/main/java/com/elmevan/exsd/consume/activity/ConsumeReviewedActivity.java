/*
 * Lists reviewed consumption orders page by page in a pull-to-refresh list and opens a detail
 * screen when a row is tapped. Refresh and retry reset to page 1, while load-more moves pageNo
 * forward until it reaches the totalPage reported by the server. Each request is answered through
 * ReviewedHandler. handleResponse replaces the shared consumeList on page 1 and appends to it on
 * later pages, then ReviewedAdapter redraws from that list.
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
import com.elmevan.exsd.common.util.DateUtil;
import com.elmevan.exsd.common.util.DeviceUtil;
import com.elmevan.exsd.common.util.Logger;
import com.elmevan.exsd.common.util.RequestParams;
import com.elmevan.exsd.common.util.StringUtil;
import com.elmevan.exsd.common.util.WeakHandler;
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
 * 已审核
 * 
 * */
public class ConsumeReviewedActivity extends BaseActivity {
	private SwipeToLoadLayout swipeLayout;
	private ListView listView;
	private LoadDataView loadDataView;
	/**
	 * 1-based page to request next. It is reset to 1 by refresh and retry, and incremented by
	 * load-more.
	 */
	private int pageNo = 1;
	/**
	 * Last page number from the latest successful reply. It starts at 1 so that load-more stops
	 * until a reply arrives.
	 */
	private int totalPage = 1;
	/**
	 * Backing list for the adapter and item clicks. initData creates it before initViews attaches
	 * the adapter.
	 */
	private List<ConsumeVo> consumeList;
	private ReviewedAdapter adapter;
	private ReviewedHandler handler = new ReviewedHandler(this);

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tv_left:
				close();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Stops both spinners first. Page 1 clears the list so a refresh replaces the old rows; later
	 * pages append. Example: with 20 rows on page 1, page 2 adding 5 gives 25 rows. An empty
	 * result after merging shows the no-data view, and a null body or any code other than "10000"
	 * shows the load-failed view.
	 */
	private void handleResponse(Message msg) {
		stopRefresh();
		BaseListVo result = (BaseListVo) msg.obj;
		if (result == null) {
			loadDataView.showLoadFailed();
		} else {
			if ("10000".equals(result.getCode())) {
				ListVo<ConsumeVo> listVo = result.getData();
				totalPage = listVo.getTotalPage();
				if (pageNo == 1) {
					consumeList.clear();
				}
				consumeList.addAll(listVo.getList());
				if (consumeList.size() == 0) {
					loadDataView.showNoData();
				}
				adapter.notifyDataSetChanged();
			} else {
				loadDataView.showLoadFailed();
			}
		}
	}

	private void openDetail(ConsumeVo consume) {
		Intent intent = new Intent(this, ConsumeReviewedDetailActivity.class);
		intent.putExtra("consume", consume);
		startActivity(intent);
	}

	/**
	 * Sets both the loading-more flag and whether load-more is allowed at all.
	 */
	private void setLoadMoreState(boolean flag) {
		swipeLayout.setLoadingMore(flag);
		swipeLayout.setLoadMoreEnabled(flag);
	}

	private void close() {
		finish();
	}

	private void requestList() {
		if (DeviceUtil.isNetworkAvailable(this)) {
			Type type = new TypeToken<BaseListVo<ConsumeVo>>() {
			}.getType();
			DeclarationApi.getInstance().requestList(handler, buildParams(),
					458753,
					458754, type);
		} else {
			loadDataView.showNoNetwork();
		}
	}

	/**
	 * Each page holds 20 rows, filtered by a fixed status of 6. If put throws, the error is logged
	 * and whatever was added so far is sent.
	 */
	private RequestParams buildParams() {
		RequestParams params = new RequestParams(this);
		try {
			params.put("page", pageNo);
			params.put("pageSize", 20);
			params.put("status", 6);
		} catch (Exception e) {
			Logger.debug("ConsumeReviewedActivity", e.toString());
		}
		return params;
	}

	private void onRequestError() {
		stopRefresh();
		loadDataView.showLoadFailed();
	}

	private void stopRefresh() {
		swipeLayout.setRefreshing(false);
		swipeLayout.setLoadingMore(false);
	}

	public void initViews() {
		TextView title = findViewById(R.id.tv_title);
		title.setText(getString(R.string.str_consume_checkin_search));

		TextView left = findViewById(R.id.tv_left);
		left.setOnClickListener(clickListener);

		swipeLayout = findViewById(R.id.swipe_to_loadlayout);
		swipeLayout.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Re-enables load-more in case an earlier load-more reached the last page and
				// disabled it.
				setLoadMoreState(true);
				pageNo = 1;
				requestList();
			}
		});
		swipeLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				// Example: with totalPage 3, load-more requests pages 2 and 3. The next pull finds
				// pageNo equal to totalPage and turns load-more off instead of requesting.
				if (pageNo == totalPage) {
					setLoadMoreState(false);
				} else {
					pageNo++;
					requestList();
				}
			}
		});
		swipeLayout.setRefreshEnabled(true);
		swipeLayout.setLoadMoreEnabled(true);

		adapter = new ReviewedAdapter();
		listView = findViewById(R.id.swipe_target);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// Uses the list position, since getItemId returns 0 for every row.
				ConsumeVo consume = consumeList.get(pos);
				openDetail(consume);
			}
		});

		loadDataView = findViewById(R.id.fly_status);
		loadDataView.setLoadingView(swipeLayout,
				new LoadDataView.LoadDataViewListener() {
					@Override
					public void onRetry() {
						// Makes the list visible again and resets to page 1 before reloading.
						swipeLayout.setVisibility(View.VISIBLE);
						swipeLayout.setRefreshing(true);
						pageNo = 1;
						requestList();
					}
				});
		// Shows the refresh indicator as the screen opens. requestList is reached only through the
		// refresh, load-more and retry listeners registered above.
		swipeLayout.setRefreshing(true);
	}

	public void initData() {
		consumeList = new ArrayList<ConsumeVo>();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_consume_reviewed);
		initData();
		initViews();
	}

	static class ViewHolder {
		TextView titleText;
		TextView timeText;
		TextView descText;
		TextView totalText;
	}

	/**
	 * Reads consumeList directly, so it must be notified after each change to that list.
	 */
	private class ReviewedAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public ReviewedAdapter() {
			this.inflater = LayoutInflater.from(ConsumeReviewedActivity.this);
		}

		@Override
		public int getCount() {
			return consumeList.size();
		}

		@Override
		public Object getItem(int position) {
			return consumeList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Reuses recycled rows through the ViewHolder kept in the view's tag. The creation date is
		 * shown as month-day only.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(
						R.layout.item_list_consume_reviewed, null);
				holder.titleText = convertView
						.findViewById(R.id.tv_title);
				holder.timeText = convertView
						.findViewById(R.id.tv_time);
				holder.descText = convertView
						.findViewById(R.id.tv_desc);
				holder.totalText = convertView
						.findViewById(R.id.tv_total);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			ConsumeVo consume = consumeList.get(position);
			holder.titleText.setText(consume.getCommodityName());
			holder.timeText.setText(DateUtil.formatUnixTime(
					StringUtil.toLong(consume.getCreateTime()), "MM-dd"));
			holder.totalText.setText(StringUtil.formatAmount(consume
					.getConsumptionMoney()));
			holder.descText.setText(StringUtil
					.toStr(consume.getUserCode()));
			return convertView;
		}
	}

	/**
	 * Forwards the list success and failure codes used in requestList to the activity.
	 */
	private static class ReviewedHandler extends
			WeakHandler<ConsumeReviewedActivity> {

		public ReviewedHandler(ConsumeReviewedActivity reference) {
			super(reference);
		}

		@Override
		public void onMessage(ConsumeReviewedActivity reference, Message msg) {
			switch (msg.what) {
			case 458753:
				reference.handleResponse(msg);
				break;
			case 458754:
				reference.onRequestError();
				break;
			}
		}
	}
}
