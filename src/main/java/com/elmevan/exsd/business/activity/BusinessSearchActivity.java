/*
 * Android screen that searches shops by keyword. It opens on a panel of up to ten recent keywords,
 * stored in preferences as a JSON list. A search switches to a pull-to-refresh list whose pages of
 * 20 come from BusinessApi, which replies through a handler with the result code 225362 or the
 * failure code 225363. The keyword, pageNumber, totalPages and the shops list are shared by the
 * request builder, the result handler, the swipe listeners and the adapter. onCreate must call
 * initData before initViews, because initViews ends in showSearchPanel, which uses the inflater
 * and clears shops.
 */
package com.elmevan.exsd.business.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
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
import com.elmevan.exsd.common.dialog.LoadingDialog;
import com.elmevan.exsd.common.util.DeviceUtil;
import com.elmevan.exsd.common.util.ImageOptions;
import com.elmevan.exsd.common.util.JsonUtil;
import com.elmevan.exsd.common.util.Logger;
import com.elmevan.exsd.common.util.PrefsUtil;
import com.elmevan.exsd.common.util.RequestParams;
import com.elmevan.exsd.common.util.StringUtil;
import com.elmevan.exsd.common.util.WeakHandler;
import com.elmevan.exsd.common.view.FlowLayout;
import com.elmevan.exsd.common.view.LoadDataView;
import com.elmevan.exsd.common.vo.BaseListVo;
import com.elmevan.exsd.common.vo.ListVo;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class BusinessSearchActivity extends BaseActivity {
	private final String tag = "BusinessSearchActivity";

	private EditText searchEdit;
	private TextView searchButton;
	private TextView noDataView;
	private ImageView clearIcon;

	private FlowLayout historyLayout;
	private List<String> history;
	private LayoutInflater inflater;
	private ListView resultList;
	private ShopListAdapter resultAdapter;
	private SwipeToLoadLayout swipeLayout;
	private LoadDataView loadDataView;

	private LinearLayout searchLayout;
	private LinearLayout searchInputLayout;
	private LoadingDialog loadingDialog;
	/**
	 * Last submitted search text, read by buildRequestParams on every page request; set by the
	 * search button, the enter key or a history entry.
	 */
	private String keyword;

	/**
	 * One-based page of the latest request; reset to 1 by refresh and startRefreshing, and raised
	 * by one on each load-more while below totalPages.
	 */
	private int pageNumber = 1;
	/**
	 * Taken from each successful response and compared with pageNumber in onLoadMore to decide
	 * whether another page exists.
	 */
	private int totalPages = 1;
	/**
	 * Backing list for the adapter and the item click listener; replaced on page 1 and appended to
	 * on later pages.
	 */
	private List<BusinessSimpleVo> shops;

	/**
	 * Static, so the handler holds no implicit reference to the activity; it receives the activity
	 * as a parameter in onMessage.
	 */
	private static class MessageHandler extends
			WeakHandler<BusinessSearchActivity> {
		public MessageHandler(BusinessSearchActivity t) {
			super(t);
		}

		@Override
		public void onMessage(BusinessSearchActivity t, Message msg) {
			// These codes must match the ones requestShops passes to queryShopsById; any other
			// code is ignored.
			switch (msg.what) {
			/*
			 * query
			 */
			case 225362:
				t.handleSearchResult(msg);
				break;
			case 225363:
				t.onRequestFailed();
				break;
			}
		}
	}

	private MessageHandler handler = new MessageHandler(this);

	public void initData() {
		inflater = LayoutInflater.from(this);
		shops = new ArrayList<BusinessSimpleVo>();
	}

	/**
	 * Moves the keyword to the front without duplicates and keeps at most ten entries; an empty
	 * keyword is not saved. With ten stored entries, re-saving an existing one leaves ten, while a
	 * new one makes eleven and drops the oldest.
	 */
	public void saveHistory(String keyword) {
		if (!TextUtils.isEmpty(keyword)) {
			List<String> keywords = loadHistory();
			if (keywords == null) {
				keywords = new ArrayList<String>();
			}
			keywords.remove(keyword);
			keywords.add(0, keyword);
			// Only one entry is added per call, so removing one from the end is enough while the
			// stored list holds ten or fewer.
			if (keywords.size() > 10) {
				keywords.remove(keywords.size() - 1);
			}
			PrefsUtil.putString(this, "businessSearchHistory",
					new Gson().toJson(keywords));
		}
	}

	public void initViews() {
		// left btn
		TextView navBack = findViewById(R.id.tv_left);
		navBack.setOnClickListener(clickListener);

		searchInputLayout = findViewById(R.id.lly_search_input);
		searchInputLayout.setBackgroundDrawable(createInputBackground());
		searchLayout = findViewById(R.id.lly_search);

		clearIcon = findViewById(R.id.iv_clear);
		clearIcon.setOnClickListener(clickListener);

		searchEdit = findViewById(R.id.et_search);
		searchEdit.setOnKeyListener(keyListener);
		// Any touch returns to the history panel and clears shown results; returning false lets
		// the field still take focus and place the cursor.
		searchEdit.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				showSearchPanel();
				return false;
			}
		});

		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Together with afterTextChanged this keeps the clear icon visible exactly while
				// the field has text.
				if (!TextUtils
						.isEmpty(BusinessSearchActivity.this.searchEdit
								.getText().toString())) {
					BusinessSearchActivity.this.clearIcon
							.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (TextUtils.isEmpty(s.toString())) {
					BusinessSearchActivity.this.clearIcon
							.setVisibility(View.GONE);
				}
			}
		});

		searchButton = findViewById(R.id.tv_search);
		searchButton.setOnClickListener(clickListener);

		noDataView = findViewById(R.id.tv_no_data);
		historyLayout = findViewById(R.id.flowLayout);

		swipeLayout = findViewById(R.id.swipe_to_loadlayout);
		swipeLayout.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Re-enables load-more, which onLoadMore turns off once the last page is reached.
				setLoadMoreState(true);
				pageNumber = 1;
				requestShops();
			}
		});
		swipeLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				// With totalPages 3, two load-more gestures request pages 2 and 3; the next one
				// only disables load-more.
				if (pageNumber >= totalPages) {
					setLoadMoreState(false);
				} else {
					pageNumber = pageNumber + 1;
					requestShops();
				}
			}
		});

		swipeLayout.setRefreshEnabled(true);
		swipeLayout.setLoadMoreEnabled(true);

		loadDataView = findViewById(R.id.fly_status);
		loadDataView.setNoDataLayout(R.layout.business_search_no_data);
		// Retry starts over from page 1 through startRefreshing.
		loadDataView.setLoadingView(swipeLayout, new LoadDataView.RetryListener() {
			@Override
			public void onRetry() {
				startRefreshing();
			}
		});

		resultList = findViewById(R.id.swipe_target);
		resultList.setHeaderDividersEnabled(false);

		resultAdapter = new ShopListAdapter();
		resultList.setAdapter(resultAdapter);

		resultList.setOnItemClickListener(itemClickListener);

		// The screen starts on the history panel, with the result list hidden.
		showSearchPanel();
	}

	/**
	 * 设置加载更多
	 *
	 */
	private void setLoadMoreState(boolean b) {
		// Used both to stop a finished load-more gesture and to re-enable it after a refresh.
		swipeLayout.setLoadingMore(b);
		swipeLayout.setLoadMoreEnabled(b);
	}

	/**
	 * A 20-character keyword shows as its first 15 characters plus "..."; the full text is kept as
	 * the view tag.
	 */
	private String shortenText(String text) {
		if (text.length() > 15) {
			return text.substring(0, 15) + "...";
		}
		return text;
	}

	private void closeActivity() {
		finish();
	}

	private void refreshHistory() {
		history = loadHistory();
		// When there is no history, noDataView takes the place of the keyword panel.
		if ((history != null) && (history.size() > 0)) {
			historyLayout.setVisibility(View.VISIBLE);
			noDataView.setVisibility(View.GONE);
			showHistory();
		} else {
			historyLayout.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
		}
	}

	private void showHistory() {
		historyLayout.removeAllViews();

		for (int i = 0; i < history.size(); i++) {
			// Each keyword gets its own inflated item view.
			View view = inflater.inflate(R.layout.item_city, null);
			historyLayout.addView(view);

			TextView keywordView = view
					.findViewById(R.id.tv_title);
			keywordView.setText(shortenText(history.get(i)));
			// The tag carries the untruncated keyword, so a search from history does not use the
			// shortened label.
			keywordView.setTag(history.get(i));

			view.setOnClickListener(tagClickListener);
		}
	}

	/**
	 * Clears the results so that returning to the result list never shows hits from an earlier
	 * keyword.
	 */
	private void showSearchPanel() {
		refreshHistory();
		searchLayout.setVisibility(View.VISIBLE);
		shops.clear();
		resultAdapter.notifyDataSetChanged();
		swipeLayout.setVisibility(View.GONE);
	}

	/**
	 * The keyboard is hidden first, then the list is shown and page 1 is requested.
	 */
	private void showResultPanel() {
		hideKeyboard();
		searchLayout.setVisibility(View.GONE);
		swipeLayout.setVisibility(View.VISIBLE);
		startRefreshing();
	}

	// request data
	private void requestShops() {
		// When offline no request is sent, and the status view shows the no-network state instead.
		if (DeviceUtil.isNetworkAvailable(this)) {
			// type for gson
			Type type = new TypeToken<BaseListVo<BusinessSimpleVo>>() {
			}.getType();
			BusinessApi.getInstance().queryShopsById(handler,
					buildRequestParams(),
					225362,
					225363, type);
		} else {
			loadDataView.showNoNetwork();
		}
	}

	/**
	 * Sends keyword, page and a fixed page size of 20; an exception from put is only logged, and
	 * the params are returned as filled so far.
	 */
	private RequestParams buildRequestParams() {
		RequestParams params = new RequestParams(this);
		try {
			params.put("keywords", keyword);
			params.put("page", pageNumber);
			params.put("pageSize", 20);
		} catch (Exception e) {
			Logger.debug(tag, e.toString());
		}
		return params;
	}

	private void stopRefreshing() {
		swipeLayout.setRefreshing(false);
		swipeLayout.setLoadingMore(false);
	}

	/**
	 * Every new search or retry begins at page 1, which makes handleSearchResult replace the list
	 * rather than append to it.
	 */
	private void startRefreshing() {
		swipeLayout.setVisibility(View.VISIBLE);
		loadDataView.setVisibility(View.GONE);
		swipeLayout.setRefreshing(true);
		pageNumber = 1;
		requestShops();
	}

	private void dismissLoading() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
	}

	/**
	 * request failed
	 */
	private void onRequestFailed() {
		stopRefreshing();
		loadDataView.showLoadFailed();
	}

	/**
	 * perform search result
	 */
	@SuppressWarnings("unchecked")
	private void handleSearchResult(Message msg) {
		dismissLoading();
		stopRefreshing();
		BaseListVo<BusinessSimpleVo> data = (BaseListVo<BusinessSimpleVo>) msg.obj;
		if (data == null) {
			loadDataView.showLoadFailed();
		} else {
			if ("10000".equals(data.getCode())) {
				ListVo<BusinessSimpleVo> listVo = data.getData();
				totalPages = listVo.getTotalPage();
				if (pageNumber == 1) {
					shops.clear();
				}
				if (listVo.getList() != null) {
					shops.addAll(listVo.getList());
				}
				if (shops.size() == 0) {
					loadDataView.showNoData();
				}
				resultAdapter.notifyDataSetChanged();
			} else {
				loadDataView.showLoadFailed();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_business_search);

		initData();

		initViews();
	}

	@SuppressWarnings("unchecked")
	public List<String> loadHistory() {
		// Parses the stored JSON into a list of keywords; callers handle a null result as empty
		// history.
		String jsonString = StringUtil.toStr(PrefsUtil.getString(this,
				"businessSearchHistory"));
		return JsonUtil.getInstance()
				.fromJson(jsonString, ArrayList.class);
	}

	public GradientDrawable createInputBackground() {
		// A 16 dp corner radius and light grey at alpha 153 of 255, which is 60 percent opacity.
		int radius = DeviceUtil.dp2px(this, 16.0F);
		int fillColor = Color.argb(153, 229, 229, 229);
		GradientDrawable gd = new GradientDrawable();
		gd.setColor(fillColor);
		gd.setCornerRadius(radius);
		return gd;
	}

	// on click
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Dispatch is by view id, since one listener serves the back, clear and search views.
			switch (v.getId()) {
			case R.id.tv_left:
				closeActivity();
				break;

			case R.id.iv_clear:
				searchEdit.setText("");
				break;

			// Button searches are saved to history before the list loads.
			case R.id.tv_search:
				keyword = BusinessSearchActivity.this.searchEdit.getText()
						.toString();
				saveHistory(keyword);
				showResultPanel();
				break;

			case R.id.et_search:
				showSearchPanel();
				break;

			default:
				break;
			}

		}
	};

	private View.OnClickListener tagClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A history search reuses the tagged keyword, fills the field and does not call
			// saveHistory, so the history order stays unchanged.
			keyword = v.getTag().toString();
			searchEdit.setText(keyword);
			showResultPanel();
		}

	};

	private View.OnKeyListener keyListener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent keyEvent) {
			// enter key, acted on once: on key down, not again on key up
			if (keyCode == KeyEvent.KEYCODE_ENTER && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
				keyword = BusinessSearchActivity.this.searchEdit.getText()
						.toString();
				saveHistory(keyword);
				showResultPanel();
			}
			return false;
		}
	};

	public void hideKeyboard() {
		// The keyboard is hidden only when some view has focus, because its window token is
		// needed.
		if (getCurrentFocus() != null) {
			((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(getCurrentFocus()
							.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * list item click listener<br>
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView parent, View view, int position,
								long id) {
			Intent intent = new Intent(BusinessSearchActivity.this,
					BusinessCategoryDetailActivity.class);
			// The position indexes shops directly and passes the chosen shop's id to the detail
			// screen.
			intent.putExtra("shopsId", shops.get(position).getId());
			startActivity(intent);
		}
	};

	/**
	 * Adapter<br>
	 */
	private class ShopListAdapter extends BaseAdapter {
		/**
		 * Display options built once per adapter, with a 3 dp value converted to pixels.
		 */
		DisplayImageOptions options;

		ShopListAdapter() {
			options = ImageOptions.displayerOptions(DeviceUtil
					.dp2px(BusinessSearchActivity.this, 3.0F));
		}

		/**
		 * get shop at position
		 *
		 * @return shop
		 */
		public BusinessSimpleVo getShop(int position) {
			// Null only when the list is missing; an out-of-range position still throws from get.
			return shops != null ? shops.get(position) : null;
		}

		@Override
		public int getCount() {
			return shops == null ? 0 : shops.size();
		}

		@Override
		public Object getItem(int position) {
			return getShop(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are simply the positions, which change whenever the list is replaced.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			// Rows are recycled: a new row caches its child views in a ViewHolder tag, and a
			// reused row reads them back instead of searching again.
			if (convertView == null) {
				convertView = View.inflate(BusinessSearchActivity.this,
						R.layout.item_list_business, null);
				vh = new ViewHolder();
				vh.icon = convertView.findViewById(R.id.iv_icon);
				vh.category = convertView
						.findViewById(R.id.tv_category);
				vh.name = convertView.findViewById(R.id.tv_name);
				vh.contact = convertView
						.findViewById(R.id.tv_contact);
				vh.distance = convertView
						.findViewById(R.id.tv_distance);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}

			BusinessSimpleVo shop = shops.get(position);
			ImageLoader.getInstance().displayImage(shop.getFacadePhoto(),
					vh.icon, options);
			// The category name is inserted into a format string resource, with StringUtil.toStr
			// applied to the name first.
			vh.category.setText(String.format(
					getString(R.string.str_category_format), StringUtil.toStr(shop
							.getClassificationName())));
			vh.name.setText(shop.getShopsName());
			vh.contact.setText(shop.getShopsLinkphone());
			vh.distance.setText(shop.getDistance());

			return convertView;
		}

	}

	/**
	 * Holds one row's child views so getView can rebind a recycled row without calling
	 * findViewById again.
	 */
	static class ViewHolder {
		ImageView icon;
		TextView category;
		TextView name;
		TextView contact;
		TextView distance;
	}

}
