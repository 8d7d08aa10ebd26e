/*
 * Shows a shopping-guide home screen: a header with an ad banner and a grid of category shortcuts
 * sits above a pull-to-refresh list of nearby shops. The current city comes from a saved history
 * in preferences, from a device location fix, or from a "selectCity" event published through
 * StateNotifier. setCity stores it, updates the location label and sets the list to refreshing.
 * Pull-to-refresh and the retry action call loadShops, whose reply comes back through
 * ActivityHandler as message 225317 or 225318 and fills the shops list that BusinessAdapter draws.
 * The listener registered in initData is removed again in onDestroy.
 */
package com.elmevan.exsd.business.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aspsine.swipetoloadlayout.OnRefreshListener;
import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.baidu.location.BDLocation;
import com.elmevan.exsd.R;
import com.elmevan.exsd.business.activity.category.CategoryHelper;
import com.elmevan.exsd.business.api.BusinessApi;
import com.elmevan.exsd.business.view.BusinessAdBanner;
import com.elmevan.exsd.business.vo.BusinessAdVo;
import com.elmevan.exsd.business.vo.BusinessSimpleVo;
import com.elmevan.exsd.business.vo.CityVo;
import com.elmevan.exsd.common.activity.base.BaseActivity;
import com.elmevan.exsd.common.dialog.ConfirmDialog;
import com.elmevan.exsd.common.dialog.LoadingDialog;
import com.elmevan.exsd.common.util.DeviceUtil;
import com.elmevan.exsd.common.util.ImageOptions;
import com.elmevan.exsd.common.util.JsonUtil;
import com.elmevan.exsd.common.util.LocationHelper;
import com.elmevan.exsd.common.util.Logger;
import com.elmevan.exsd.common.util.PrefsUtil;
import com.elmevan.exsd.common.util.RequestParams;
import com.elmevan.exsd.common.util.StateNotifier;
import com.elmevan.exsd.common.util.StringUtil;
import com.elmevan.exsd.common.util.WeakHandler;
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
import java.util.Locale;

/**
 * 导购主界面
 *
 */
public class BusinessActivity extends BaseActivity {

	private final String TAG = BusinessActivity.class.getSimpleName();

	private LoadingDialog loadingDialog;
	private ConfirmDialog confirmDialog;
	private LocationHelper locationHelper;

	private LayoutInflater inflater;
	/**
	 * Replies from BusinessApi arrive here and are routed back into the activity by their what
	 * code.
	 */
	private ActivityHandler handler = new ActivityHandler(this);
	/**
	 * Stays null until the history, a location fix or a city selection supplies a city; several
	 * methods check for null to decide whether to prompt the user.
	 */
	private CityVo city;
	private StateNotifier.StateListener cityListener;

	private CategoryHelper categoryHelper;
	private List<BusinessAdVo> ads;
	private List<BusinessSimpleVo> shops;

	private RelativeLayout topLayout;
	private TextView locationText;
	private TextView searchView;
	private LinearLayout locationLayout;
	private LoadDataView loadView;

	private SwipeToLoadLayout swipeLayout;
	private BusinessAdapter adapter;
	private View headerView;
	private BusinessAdBanner adBanner;
	private GridLayout menuGrid;
	private ListView listView;
	private int screenWidth;
	private int bannerHeight;
	private View bottomLine;

	private LocationHelper.LocationCallback locationCallback = new LocationHelper.LocationCallback() {

		@Override
		public void onLocationReceived(BDLocation location) {
			// Only GPS and network fixes count as success; every other location type is handled as
			// a failed locate.
			switch (location.getLocType()) {
			case BDLocation.TypeGpsLocation:// GPS 定位结果
			case BDLocation.TypeNetWorkLocation:// 网络定位结果
				BusinessActivity.this.onLocationReceived(location);
				break;
			default:// 定位失败
				showLocateFailure();
				break;
			}
		}
	};

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.lly_location:
				openCitySelect();
				break;
			case R.id.tv_search:
				openSearch();
				break;
			default:
				break;
			}
		}

	};

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// position 0 is the list header
			if (position < 1) {
				return;
			}
			Intent it = new Intent(BusinessActivity.this, BusinessCategoryDetailActivity.class);
			// The header takes list position 0, so positions are shifted by one into shops, e.g.
			// tapping position 3 opens shops index 2.
			it.putExtra("shopsId", shops.get(position - 1).getId());
			startActivity(it);
		}

	};

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_business);
		// initData must run first. initViews reads inflater, screenWidth, categoryHelper, ads and
		// city, which are set there.
		initData();
		initViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		StateNotifier.getInstance().removeListener(cityListener);
	}

	private void initCityListener() {
		// Reacts only to the "selectCity" key and casts its value to CityVo; other keys are
		// ignored.
		cityListener = new StateNotifier.StateListener() {

			@Override
			public void onChanged(Object value, String key) {
				switch (key) {
					case "selectCity":
						setCity((CityVo) value);
						break;
					default:
						break;
				}
			}

		};
	}

	public void initViews() {
		searchView = findViewById(R.id.tv_search);
		searchView.setOnClickListener(clickListener);
		locationText = findViewById(R.id.tv_location);
		bottomLine = findViewById(R.id.v_bottom_line);
		locationLayout = findViewById(R.id.lly_location);
		topLayout = findViewById(R.id.top_rll);
		locationLayout.setOnClickListener(clickListener);

		swipeLayout = findViewById(R.id.swipe_to_loadlayout);
		loadView = findViewById(R.id.fly_status);
		// The retry action on the status view goes through refreshData, which also swaps the list
		// back into view before loading.
		loadView.setLoadingView(swipeLayout, new LoadDataView.RetryListener() {

			@Override
			public void onRetry() {
				refreshData();
			}

		});
		swipeLayout.setOnRefreshListener(new OnRefreshListener() {

			@Override
			public void onRefresh() {
				loadShops();
			}

		});
		swipeLayout.setRefreshEnabled(true);
		swipeLayout.setLoadMoreEnabled(false);

		// The header holds the ad banner and the category grid and scrolls away with the list
		// rather than staying fixed.
		headerView = LayoutInflater.from(this).inflate(R.layout.item_list_business_header, null);
		adBanner = headerView.findViewById(R.id.banner);

		menuGrid = headerView.findViewById(R.id.gly_menu);

		listView = findViewById(R.id.swipe_target);
		listView.setHeaderDividersEnabled(false);
		listView.setOnScrollListener(scrollListener);
		// The header is added before setAdapter, which older ListView versions require.
		listView.addHeaderView(headerView);
		listView.setOnItemClickListener(itemClickListener);
		adapter = new BusinessAdapter();
		listView.setAdapter(adapter);

		// The spinner is shown at once, before any city or location result is known.
		swipeLayout.setRefreshing(true);

		// Location is requested only after the views exist, because its callbacks write to
		// locationText and may show dialogs.
		checkLocationPermission();
		initMenu();
		initAdBanner();
		showCityName(city);
	}

	public void initData() {
		initCityListener();
		StateNotifier.getInstance().addListener(cityListener);
		inflater = LayoutInflater.from(this);
		screenWidth = DeviceUtil.getScreenWidth(this);
		// The banner is drawn at 44% of screen width, e.g. 1080 px wide gives 475 px;
		// updateTopBarAlpha uses this height as its fade range.
		bannerHeight = (int) (screenWidth * 0.44);

		categoryHelper = new CategoryHelper(this);
		shops = new ArrayList<BusinessSimpleVo>();
		ads = categoryHelper.buildAdList();

		List<CityVo> cities = loadCityHistory();
		// saveCityHistory always puts the newest city at index 0, so the first entry is the last
		// city used.
		if (cities != null && cities.size() > 0) {
			city = cities.get(0);
		}

		locationHelper = new LocationHelper(this, locationCallback);
	}

	private void checkLocationPermission() {
		// On API 23 and above, missing permissions are requested, but requestLocation still runs
		// straight away; the user's answer is handled in onRequestPermissionsResult.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!DeviceUtil.hasPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)||!DeviceUtil.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
				requestLocationPermission();
			}
		}
		requestLocation();
	}

	private void requestLocationPermission() {
		// Request code 5 must match the check in onRequestPermissionsResult.
		ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION }, 5);
	}

	private void initMenu() {
		menuGrid.removeAllViews();
		// Rounds the cell count up to a full row of four, e.g. 10 ids gives 8 + 4 = 12 cells and 8
		// ids stays at 8.
		int size = categoryHelper.categoryIds.length / 4 * 4 + (categoryHelper.categoryIds.length % 4 == 0 ? 0 : 4);
		for (int i = 0; i < size; i++) {
			View item = inflater.inflate(R.layout.business_menu_item, null);
			menuGrid.addView(item, createMenuItemParams());
			// Padding cells beyond the real categories stay blank and get no click listener.
			if (i < categoryHelper.categoryIds.length) {
				int index = categoryHelper.categoryIds[i];
				TextView title = item.findViewById(R.id.tv_title);
				title.setCompoundDrawablesWithIntrinsicBounds(0, categoryHelper.getCategoryIcon(index), 0, 0);
				title.setText(categoryHelper.getCategoryLabel(index));
				// The id and label are kept in view tags so the single shared
				// categoryClickListener can tell the cells apart.
				item.setTag(R.string.str_id_tag,index);
				item.setTag(R.string.str_name_tag,title.getText());
				item.setOnClickListener(categoryClickListener);
			}
		}
	}

	private View.OnClickListener categoryClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String id = StringUtil.toStr(v.getTag(R.string.str_id_tag));
			Intent it;
			// Category id 17 opens the all-categories screen with no extras; every other id opens
			// the category screen with its id and name.
			if(17 == StringUtil.toInt(v.getTag(R.string.str_id_tag))){
				//全部分类
				it = new Intent(BusinessActivity.this,BusinessAllCategoryActivity.class);
			}else{
				it = new Intent(BusinessActivity.this,BusinessCategoryActivity.class);
				it.putExtra("classificationId",id);
				it.putExtra("classificationName",StringUtil.toStr(v.getTag(R.string.str_name_tag)));
			}
			startActivity(it);
		}
	};

	private void requestLocation() {
		// Without a network the location service is not started; the failure message appears only
		// when no city is known yet, so a saved city stays on the label.
		if (DeviceUtil.isNetworkAvailable(this)) {
			if (city == null) {
				showLocating();
			}
			locationHelper.start();
		} else {
			if (city == null) {
				showLocateFailure();
			}
		}
	}

	private void showLocating() {
		locationText.setText(getString(R.string.str_locating));
	}

	private void showLocateFailure() {
		// The label is replaced by the failure text even when a city is set, but the dialog
		// offering city selection appears only when there is no city.
		locationText.setText(getString(R.string.str_locate_failure));
		if (city == null) {
			showLocateFailureDialog();
		}
	}

	private GridLayout.LayoutParams createMenuItemParams() {
		GridLayout.LayoutParams params = new GridLayout.LayoutParams();
		// Each cell gets a quarter of the screen width, which gives four columns.
		params.width = screenWidth / 4;
		params.setGravity(Gravity.FILL);
		return params;
	}

	private void initAdBanner() {
		// A single ad is shown without auto-scrolling; two or more scroll automatically, with
		// delay and period both set to 3.
		if (1 == ads.size()) {
			adBanner.setDelay(3L).setPeriod(3L).setAutoScrollEnable(false).setSource(ads).startScroll();
		} else {
			adBanner.setDelay(3L).setPeriod(3L).setAutoScrollEnable(true).setSource(ads).startScroll();
		}
	}

	public void showChangeCityDialog(final CityVo cityVo) {
		// Offers to switch to the detected city; confirming passes it to setCity, and cancelling
		// keeps the current one.
		String content = String.format(Locale.getDefault(), getString(R.string.str_locate_success_tips), cityVo.getRegionName());
		confirmDialog = new ConfirmDialog(this, getString(R.string.str_tip), content);
		confirmDialog.setHideCancel(false);
		confirmDialog.setConfirmText(getString(R.string.str_change));
		confirmDialog.setListener(new ConfirmDialog.ConfirmListener() {
			@Override
			public void onConfirm() {
				confirmDialog.dismiss();
				setCity(cityVo);
			}

			@Override
			public void onCancel() {
				confirmDialog.dismiss();
			}
		});
		if (confirmDialog.isShowing()) {
			confirmDialog.dismiss();
		}
		confirmDialog.show();
	}

	public void showLocateFailureDialog() {
		// Confirming opens the city picker so the user can choose a city by hand.
		String content = String.format(Locale.getDefault(), getString(R.string.str_locate_failure_tips));
		confirmDialog = new ConfirmDialog(this, getString(R.string.str_tip), content);
		confirmDialog.setHideCancel(false);
		confirmDialog.setConfirmText(getString(R.string.str_confirm));
		confirmDialog.setListener(new ConfirmDialog.ConfirmListener() {
			@Override
			public void onConfirm() {
				confirmDialog.dismiss();
				openCitySelect();
			}

			@Override
			public void onCancel() {
				confirmDialog.dismiss();
			}
		});
		if (confirmDialog.isShowing()) {
			confirmDialog.dismiss();
		}
		confirmDialog.show();
	}

	private void loadShops() {
		if (DeviceUtil.isNetworkAvailable(this)) {
			Type type = new TypeToken<BaseListVo<BusinessSimpleVo>>() {
			}.getType();
			// The two what codes here must match those handled in ActivityHandler: 225317 for a
			// reply and 225318 for a failure.
			BusinessApi.getInstance().queryNearShops(handler, createShopsParams(), 225317, 225318, type);
		} else {
			dismissLoading();
			loadView.showNoNetwork();
		}
	}

	private RequestParams createShopsParams() {
		RequestParams params = new RequestParams(this);
		try {
			// Without a city the request is sent with none of city, lng or lat; any exception
			// thrown while adding them is only logged.
			if (city != null) {
				params.put("city", city.getRegionId());
				params.put("lng", city.getLon());
				params.put("lat", city.getLat());
			}
		} catch (Exception e) {
			Logger.debug(TAG,e.toString());
		}
		return params;
	}

	private void onLocationReceived(BDLocation location) {
		// The city built from a fix has no region id, only a formatted name and coordinates.
		CityVo cityVo = new CityVo();
		cityVo.setRegionName(StringUtil.formatCityName(location.getCity()));
		cityVo.setLon(String.valueOf(location.getLongitude()));
		cityVo.setLat(String.valueOf(location.getLatitude()));
		// The first fix is taken directly; later fixes only prompt when the formatted city name
		// differs, and a matching name changes nothing.
		if (city == null) {
			setCity(cityVo);
		} else if (!StringUtil.formatCityName(location.getCity()).equals(city.getRegionName())) {
			showChangeCityDialog(cityVo);
		}
	}

	private void onShopsLoaded(Message msg) {
		dismissLoading();
		hideRefreshing();
		BaseListVo<BusinessSimpleVo> result = (BaseListVo<BusinessSimpleVo>) msg.obj;
		if (result == null) {
			loadView.showLoadFailed();
		} else if ("10000".equals(result.getCode())) {
			ListVo<BusinessSimpleVo> listVo = result.getData();
			shops.clear();
			if (listVo.getList() != null) {
				shops.addAll(listVo.getList());
			}

			if (shops.size() == 0) {
				loadView.showNoData();
			}
			adapter.notifyDataSetChanged();
		} else {
			loadView.showLoadFailed();
		}
	}

	private void onShopsFailed() {
		hideRefreshing();
		loadView.showLoadFailed();
	}

	private void showCityName(CityVo vo) {
		if (vo != null) {
			locationText.setText(StringUtil.toStr(vo.getRegionName()));
		}
	}

	private void dismissLoading() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
	}

	private void refreshData() {
		// Brings the list back from the status view before reloading, since the failure and
		// no-network states hide it.
		swipeLayout.setVisibility(View.VISIBLE);
		loadView.setVisibility(View.GONE);
		swipeLayout.setRefreshing(true);
		loadShops();
	}

	private void hideRefreshing() {
		swipeLayout.setRefreshing(false);
	}

	private void setCity(CityVo newCity) {
		// Any difference in region id, name, latitude or longitude counts as a new city; an
		// identical city leaves the state alone and starts no refresh.
		if (city == null || city.getRegionId() != newCity.getRegionId()
				|| !city.getRegionName().equals(newCity.getRegionName())
				|| !StringUtil.toStr(city.getLat()).equals(newCity.getLat())
				|| !StringUtil.toStr(city.getLon()).equals(newCity.getLon())) {
			// A city without a longitude keeps the old coordinates, so the shop query still gets a
			// position.
			if (city != null && TextUtils.isEmpty(newCity.getLon())) {
				newCity.setLat(StringUtil.toStr(city.getLat()));
				newCity.setLon(StringUtil.toStr(city.getLon()));
			}
			city = newCity;
			saveCityHistory(city);
			showCityName(city);
			swipeLayout.setRefreshing(true);
		}
	}

	public void saveCityHistory(CityVo cityVo) {
		// The history is kept newest first and holds at most three entries.
		List<CityVo> cities = loadCityHistory();
		if (cities == null) {
			cities = new ArrayList<CityVo>();
		}

		for (int i = 0; i < cities.size(); i++) {
			CityVo item = cities.get(i);
			// Names that contain each other count as the same city, and only the first such entry
			// is removed.
			if (item.getRegionName().contains(cityVo.getRegionName()) || cityVo.getRegionName().contains(item.getRegionName())) {
				cities.remove(i);
				break;
			}
		}

		cities.add(0, cityVo);
		// Example: history [A, B, C] with B saved gives [B, A, C]; with D saved it gives [D, A, B,
		// C], then C is dropped.
		if (cities.size() > 3) {
			cities.remove(cities.size() - 1);
		}
		String str = new Gson().toJson(cities);
		PrefsUtil.putString(this, "businessCityHistory", str);
	}

	public List<CityVo> loadCityHistory() {
		Type listType = new TypeToken<ArrayList<CityVo>>() {}.getType();
		String str = StringUtil.toStr(PrefsUtil.getString(this, "businessCityHistory"));
		// Returns whatever JsonUtil yields for the stored string; callers treat null as an empty
		// history.
		return JsonUtil.getInstance().fromJson(str, listType);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 5) {
			// Both permissions must be granted. Location is retried only when no city is known;
			// any refusal shows the failure state.
			if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
				if (city == null) {
					requestLocation();
				}
			} else {
				showLocateFailure();
			}
		}
	}

	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// The scroll offset comes from CategoryHelper.getListScrollY and drives the top bar
			// fade on every scroll event.
			updateTopBarAlpha(categoryHelper.getListScrollY(listView));
		}

	};

	private void updateTopBarAlpha(int scrollY) {
		// Changes apply only while the header is the first visible row; once it has scrolled off,
		// the bar keeps its last state.
		if (listView.getFirstVisiblePosition() == 0) {
			if (scrollY >= 0 && scrollY <= bannerHeight) {
				// Maps 0 to bannerHeight onto 0 to 1, e.g. 237 of 475 px gives about 0.499 and an
				// alpha of 127 for the white bar and its grey bottom line.
				float scale = scrollY * 1.0f / bannerHeight;
				locationLayout.setBackgroundDrawable(categoryHelper.createDarkBackground(scale));
				searchView.setBackgroundDrawable(categoryHelper.createLightBackground(scale));
				topLayout.setBackgroundColor(Color.argb((int) (scale * 255), 255, 255, 255));
				bottomLine.setBackgroundColor(Color.argb((int) (scale * 255), 229, 229, 229));
				locationLayout.setVisibility(View.VISIBLE);
			} else {
				// Past the banner height the location button is hidden; scrolling back into range
				// shows it again.
				locationLayout.setVisibility(View.GONE);
			}
		}
	}

	private void openSearch() {
		startActivity(new Intent(this, BusinessSearchActivity.class));
	}

	private void openCitySelect() {
		Intent it = new Intent(this, CityActivity.class);
		// Started through the parent activity, so this screen has to be hosted inside one for the
		// picker to open.
		getParent().startActivity(it);
	}

	private static class ActivityHandler extends WeakHandler<BusinessActivity> {

		public ActivityHandler(BusinessActivity ui) {
			super(ui);
		}

		@Override
		public void onMessage(BusinessActivity ui, Message msg) {
			switch (msg.what) {
			case 225317:
				ui.onShopsLoaded(msg);
				break;
			case 225318:
				ui.onShopsFailed();
				break;
			default:
				break;
			}
		}

	}

	/**
	 * Reads shops directly, so notifyDataSetChanged must follow any change to that list; the
	 * header is not counted here.
	 */
	private class BusinessAdapter extends BaseAdapter {

		/**
		 * The 3 dp value is turned into pixels once for the adapter and reused for every shop
		 * image.
		 */
		private DisplayImageOptions displayOptions = ImageOptions.displayerOptions(DeviceUtil.dp2px(BusinessActivity.this, 3f));

		BusinessAdapter() {}

		public BusinessSimpleVo getShop(int position) {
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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// New rows are inflated only when no recycled view is offered; recycled rows reuse the
			// ViewHolder stored in their tag.
			if (convertView == null) {
				convertView = View.inflate(BusinessActivity.this, R.layout.item_list_business, null);
				holder = new ViewHolder();
				holder.icon = convertView.findViewById(R.id.iv_icon);
				holder.category = convertView.findViewById(R.id.tv_category);
				holder.name = convertView.findViewById(R.id.tv_name);
				holder.contact = convertView.findViewById(R.id.tv_contact);
				holder.distance = convertView.findViewById(R.id.tv_distance);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			BusinessSimpleVo shop = shops.get(position);
			ImageLoader.getInstance().displayImage(shop.getFacadePhoto(), holder.icon, displayOptions);

			holder.category.setText(String.format(getString(R.string.str_category_format), StringUtil.toStr(shop.getClassificationName())));
			holder.name.setText(shop.getShopsName());
			holder.contact.setText(shop.getShopsLinkphone());
			holder.distance.setText(StringUtil.toStr(shop.getDistance()));
			return convertView;
		}
	}

	/**
	 * Caches the row's child views so findViewById runs only once per inflated row.
	 */
	static class ViewHolder {
		private ImageView icon;
		private TextView category;
		private TextView name;
		private TextView contact;
		private TextView distance;
	}
}
