/*
 * Shows a searchable, letter-indexed city picker and reports the chosen city to listeners before
 * closing. onCreate builds the collections and wires the views, then starts a city-list request
 * and a location lookup. The response fills allItems with group-letter strings, each followed by
 * its CityVo entries, plus a separate hot list. filterItems copies the matching part into
 * displayItems and letters, which the adapter and LetterSlideBar read, and letterIndex maps
 * letters to list positions. History cells come from preferences, and a tap on any history, hot,
 * located or list city goes through selectCity.
 */
package com.elmevan.exsd.business.activity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.elmevan.exsd.R;
import com.elmevan.exsd.business.view.LetterSlideBar;
import com.elmevan.exsd.business.vo.CityVo;
import com.elmevan.exsd.common.activity.base.BaseActivity;
import com.elmevan.exsd.common.api.ApiService;
import com.elmevan.exsd.common.dialog.LoadingDialog;
import com.elmevan.exsd.common.util.DeviceUtil;
import com.elmevan.exsd.common.util.JsonUtil;
import com.elmevan.exsd.common.util.LocationHelper;
import com.elmevan.exsd.common.util.Logger;
import com.elmevan.exsd.common.util.PrefsUtil;
import com.elmevan.exsd.common.util.StateNotifier;
import com.elmevan.exsd.common.util.StringUtil;
import com.elmevan.exsd.common.util.ToastUtil;
import com.elmevan.exsd.common.util.WeakHandler;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 城市选择
 */
public class CityActivity extends BaseActivity {
    /**
     * 日志标签
     */
    private final String logTag = "CityActivity";

    /**
     * 组名
     */
    private final int TYPE_GROUP = 0;

    /**
     * 城市名称
     */
    private final int TYPE_CITY = 1;

    /**
     * 布局注入器
     */
    private LayoutInflater inflater;

    /**
     * 头部视图
     */
    private View headerView;

    /**
     * 城市名称列表
     */
    private ListView listView;

    /**
     * 列表适配器
     */
    private CityAdapter adapter;

    /**
     * 城市列表
     */
    private List<Object> allItems;
    /**
     * Filtered copy of allItems that the adapter shows; ListView position p maps to index p - 1
     * here because the header view takes position 0.
     */
    private LinkedList<Object> displayItems;

    /**
     * 控件
     */
    private ImageView clearButton;
    private LetterSlideBar letterBar;
    private LinearLayout searchLayout;
    private EditText searchInput;
    private GridLayout hotGrid;

    /**
     * 加载
     */
    private LoadingDialog loadingDialog;

    /**
     * 历史选择城市
     */
    private RelativeLayout historyLayout;
    /**
     * Reassigned from loadHistory on each refresh rather than filled in place.
     */
    private List<CityVo> historyCities;
    private GridLayout historyGrid;

    /**
     * 定位
     */
    private LocationHelper locationHelper;
    /**
     * Holds the located CityVo as its tag once a fix succeeds; cityClickListener reads that tag,
     * so tapping the label before then does nothing.
     */
    private TextView locationText;

    /**
     * 屏幕宽度
     */
    private int screenWidth;

    /**
     * 字母索引
     */
    private LinkedHashMap<String, Integer> letterIndex;
    /**
     * Group letters still present in displayItems after filtering, in list order, handed to the
     * letter bar; letterIndex maps each of them to its ListView position.
     */
    private List<String> letters;

    /**
     * 定位监听
     */
    private LocationHelper.LocationCallback locationListener = new LocationHelper.LocationCallback() {

        @Override
        public void onLocationReceived(BDLocation location) {
            // Only a GPS or network fix counts as success; every other location type is shown as a
            // failure.
            int locType = location.getLocType();
            if (locType == BDLocation.TypeGpsLocation || locType == BDLocation.TypeNetWorkLocation) {
                showLocation(location);
            } else {
                showLocateError();
            }
        }
    };

    private void showLocation(BDLocation location) {
        // Builds a CityVo from the fix, with the city name normalised by StringUtil.formatCityName
        // and the coordinates stored as strings, then puts it in the str_locate template and
        // stores it as the label's tag so a tap selects it.
        CityVo cityVo = new CityVo();
        cityVo.setRegionName(StringUtil.formatCityName(location.getCity()));
        cityVo.setLon(String.valueOf(location.getLongitude()));
        cityVo.setLat(String.valueOf(location.getLatitude()));
        locationText.setText(String.format(getString(R.string.str_locate), StringUtil.toStr(cityVo.getRegionName())));
        locationText.setTag(cityVo);
    }

    private void showLocating() {
        locationText.setText(String.format(getString(R.string.str_locate), getString(R.string.str_locating)));
    }

    private void showLocateError() {
        locationText.setText(String.format(getString(R.string.str_locate), getString(R.string.str_locate_error)));
    }

    /**
     * 历史选择城市
     */
    public List<CityVo> loadHistory() {
        // History is stored as a JSON array of CityVo under the preference key
        // businessCityHistory; the TypeToken keeps the ArrayList<CityVo> element type that erasure
        // would otherwise lose.
        Type type = new TypeToken<ArrayList<CityVo>>() {
        }.getType();
        String jsonStr = StringUtil.toStr(PrefsUtil.getString(this, "businessCityHistory"));
        return JsonUtil.getInstance().fromJson(jsonStr, type);
    }

    /**
     * 顶部栏事件监听
     */
    private View.OnClickListener toolbarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.tv_left:
                    goBack();
                    break;
                case R.id.iv_clear:
                    // Clearing the text does not re-filter by itself, so filterCityList("") is
                    // called to bring back the full list.
                    searchInput.setText("");
                    filterCityList("");
                    break;
            }
        }
    };

    /**
     * 城市点击事件
     */
    private View.OnClickListener cityClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Object tag = v.getTag();
            // Only views tagged with a CityVo react; history, hot and located cells set that tag.
            if (tag != null && tag instanceof CityVo) {
                selectCity((CityVo) tag);
            }
        }
    };

    /**
     * 列表子项点击
     */
    private AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // 位置0是头部视图
            if (position < 1) {
                return;
            }
            // Shift by one for the header; group-letter rows hold Strings and are ignored.
            Object item = displayItems.get(position - 1);
            if (item instanceof CityVo)
                selectCity((CityVo) item);
        }
    };


    /**
     * 选择城市
     *
     * @param cityVo
     */
    private void selectCity(CityVo cityVo) {
        // Listeners registered with StateNotifier under the key selectCity receive the chosen
        // CityVo, and the screen then closes without setting an activity result.
        StateNotifier.getInstance().notifyListeners(cityVo, "selectCity");
        finish();
    }

    /**
     * 搜索键监听
     */
    private View.OnKeyListener searchKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                String cityName = searchInput.getText().toString();
                // Enter with an empty box does nothing; returning false lets the EditText still
                // handle the key.
                if (!TextUtils.isEmpty(cityName)) {
                    filterCityList(cityName);
                }
            }
            return false;
        }
    };

    /**
     * 城市筛选事件
     */
    private void filterCityList(String cityName) {
        hideKeyboard();

        // The collections are rebuilt first because the letter bar and the adapter both read them
        // right after.
        filterItems(cityName);

        letterBar.setLetters(letters.toArray(new String[letters.size()]));
        adapter.notifyDataSetChanged();
    }

    /**
     * 解析城市数据，遇到热门城市后停止解析
     */
    private void parseCityData(JSONObject data) {
        // Keys are read in the order data.keys() yields them. Each non-hot key with a non-empty
        // array becomes a header string followed by its cities. Reaching hot fills hotCities and
        // ends the loop, so keys after it are never read.
        Iterator iterator = data.keys();
        Type type = new TypeToken<List<CityVo>>() {
        }.getType();
        while (iterator.hasNext()) {
            String key = iterator.next().toString();
            JSONArray array = data.optJSONArray(key);
            //热门
            if (key.equals("hot")) {
                List<CityVo> cityVos = JsonUtil.getInstance().fromJson(array.toString(), type);
                hotCities.addAll(cityVos);
                break;
            }
            //其余
            if (array.length() > 0) {
                allItems.add(key);
                List<CityVo> cityVos = JsonUtil.getInstance().fromJson(array.toString(), type);
                allItems.addAll(cityVos);
            }
        }
    }

    /**
     * Filled only by parseCityData and shown in hotGrid; created in initFields.
     */
    private List<CityVo> hotCities;

    /**
     * 按名称筛选城市，没有匹配城市的字母分组会被去掉
     */
    private void filterItems(String filterStr) {
        displayItems.clear();
        letters.clear();
        letterIndex.clear();
        // itemCount counts matches since the latest header and is -1 before any header. A header
        // reached while it is still 0 means the previous header got no matches, so that header is
        // overwritten in place instead of a new one being appended.
        int itemCount = -1;
        for (Object obj : allItems) {
            if (obj instanceof CityVo) {
                CityVo city = (CityVo) obj;
                // An empty filter matches every name, since contains of an empty string is true.
                if (city.getRegionName().contains(filterStr)) {
                    displayItems.add(obj);
                    itemCount++;
                }
            } else {
                if (itemCount == 0) {
                    displayItems.set(displayItems.size() - 1, obj);
                    letters.set(letters.size() - 1, obj.toString());
                } else {
                    itemCount = 0;
                    displayItems.add(obj);
                    letters.add(obj.toString());
                }
                // The stored value is displayItems.size() after the header is placed, which is the
                // header's index plus one, i.e. its ListView position behind the header view.
                letterIndex.put(obj.toString(), displayItems.size());
            }
        }
        // Example: allItems [A, Anqing, B, Beijing, C, Changsha] with filter Bei places A at index
        // 0, lets B overwrite it, keeps Beijing and appends C; this step then drops C, leaving [B,
        // Beijing] and letters [B].
        if (itemCount == 0) {
            displayItems.remove(displayItems.size() - 1);
            letters.remove(letters.size() - 1);
        }
    }

    /**
     * 刷新历史选择城市
     */
    private void refreshHistory() {
        historyCities = loadHistory();
        // A missing or empty history hides both the title row and its grid.
        if (historyCities == null || historyCities.size() == 0) {
            historyLayout.setVisibility(View.GONE);
            historyGrid.setVisibility(View.GONE);
        } else {
            historyLayout.setVisibility(View.VISIBLE);
            historyGrid.setVisibility(View.VISIBLE);
            fillCityViews(historyGrid, historyCities);
        }
    }

    /**
     * 填充历史选择城市数据（热门城市同样填充）
     */
    private void fillCityViews(GridLayout grid, List<CityVo> cities) {
        // Old cells are removed first so a repeated fill does not stack duplicates; each new cell
        // is tagged with its CityVo and shares cityClickListener.
        grid.removeAllViews();
        CityVo cityVo;
        for (int i = 0; i < cities.size(); i++) {
            View view = inflater.inflate(R.layout.item_city, null);
            grid.addView(view, createItemParams(i));
            cityVo = cities.get(i);
            TextView tvTitle = view.findViewById(R.id.tv_title);
            tvTitle.setText(cityVo.getRegionName());
            view.setTag(cityVo);
            view.setOnClickListener(cityClickListener);
        }
    }

    /**
     * History and hot cells are laid out three per row. Every cell gets a 10dp bottom margin, and all but
     * the third in a row get a 10dp right margin. Width is (screenWidth - 65dp) / 3; if 65dp is
     * 195px on a 1080px screen, each cell is 295px.
     */
    private GridLayout.LayoutParams createItemParams(int i) {
        int rightMargin = 0;
        if (i % 3 != 2) {
            rightMargin = DeviceUtil.dp2px(this, 10.0F);
        }
        int bottomMargin = DeviceUtil.dp2px(this, 10.0F);
        GridLayout.LayoutParams params = new GridLayout.LayoutParams();
        params.width = (screenWidth - DeviceUtil.dp2px(this, 65.0F)) / 3;
        params.setGravity(Gravity.FILL);
        params.setMargins(0, 0, rightMargin, bottomMargin);
        return params;
    }

    private static class CityHandler extends WeakHandler<CityActivity> {
        public CityHandler(CityActivity activity) {
            super(activity);
        }

        @Override
        public void onMessage(CityActivity activity, Message msg) {
            // Codes 7 and 8 are the success and failure codes passed to getCityList in loadCities,
            // and the two places must stay in step.
            switch (msg.what) {
                case 7:
                    activity.onCityListResult(msg);
                    break;
                case 8:
                    activity.onLoadError();
                    break;
            }
        }

    }

    private CityHandler handler = new CityHandler(this);

    /**
     * 查询城市列表
     */
    private void loadCities() {
        // Without a network only a toast is shown; the list and grids stay empty, and nothing in
        // this class calls loadCities again.
        if (!DeviceUtil.isNetworkAvailable(this)) {
            ToastUtil.show(this, R.string.str_internet_error);
            return;
        }

        ApiService.getInstance()
                .getCityList(handler, null, 7, 8);

        showLoading();
    }

    private void onCityListResult(Message msg) {
        hideLoading();
        // msg.obj is the raw response text. Code 10000 marks success, and any other code shows the
        // server's msg. Success fills the list through filterCityList(""), then the history, then
        // the hot grid. A JSON parse failure is only logged.
        String json = (String) msg.obj;
        try {
            if (json == null) {
                ToastUtil.show(this, R.string.str_server_error);
            } else {
                JSONObject jsonObject = new JSONObject(json);
                if ("10000".equals(jsonObject.optString("code"))) {
                    parseCityData(jsonObject.optJSONObject("data"));
                    filterCityList("");
                    refreshHistory();
                    fillCityViews(hotGrid, hotCities);
                } else {
                    ToastUtil.show(this, jsonObject.optString("msg"));
                }
            }
        } catch (JSONException e) {
            Logger.debug(logTag, e.toString());
        }
    }

    private void onLoadError() {
        hideLoading();
        ToastUtil.show(this, R.string.str_server_error);
    }

    private void showLoading() {
        // Created lazily on first use and reused for later shows.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
        loadingDialog.show();
    }

    private void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    /**
     * 定位
     */
    private void locate() {
        // With no network the label shows the error text at once and locationHelper is not
        // started.
        if (!DeviceUtil.isNetworkAvailable(this)) {
            showLocateError();
            return;
        }
        showLocating();
        locationHelper.start();
    }

    /**
     * 搜索框背景
     */
    public GradientDrawable createSearchBackground() {
        int cornerRadius = DeviceUtil.dp2px(this, 16.0F);
        // Light grey at alpha 153 of 255, about 60% opacity, with 16dp rounded corners.
        int fillColor = Color.argb(153, 229, 229, 229);
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(fillColor);
        gd.setCornerRadius(cornerRadius);
        return gd;
    }

    /**
     * 返回
     */
    private void goBack() {
        finish();
    }

    /**
     * 隐藏键盘
     */
    public void hideKeyboard() {
        // The window token comes from the focused view, so nothing is hidden when no view has
        // focus.
        if (getCurrentFocus() != null) {
            ((InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                    getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_city);
        // initFields must run first: initViews starts the request and the location lookup, whose
        // callbacks write into those fields.
        initFields();
        initViews();
    }

    /**
     * 初始化参数
     */
    public void initFields() {
        inflater = LayoutInflater.from(this);

        screenWidth = DeviceUtil.getScreenWidth(this);

        allItems = new ArrayList<Object>();
        displayItems = new LinkedList<Object>();
        historyCities = new ArrayList<>();
        hotCities = new ArrayList<>();

        locationHelper = new LocationHelper(this, locationListener);

        letterIndex = new LinkedHashMap();
        letters = new ArrayList<>();
    }

    /**
     * 初始化视图
     */
    public void initViews() {
        // 返回按钮
        ((TextView) findViewById(R.id.tv_left)).setOnClickListener(toolbarClickListener);

        // 搜索框
        searchLayout = findViewById(R.id.lly_search_input);
        searchLayout.setBackgroundDrawable(createSearchBackground());
        clearButton = findViewById(R.id.iv_clear);
        clearButton.setOnClickListener(toolbarClickListener);
        searchInput = findViewById(R.id.et_search);
        searchInput.setOnKeyListener(searchKeyListener);
        // The clear button appears as soon as there is text and hides once the box is empty again;
        // typing itself never filters, only Enter or the clear button does.
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                if (!TextUtils.isEmpty(searchInput.getText().toString())) {
                    clearButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(s.toString())) {
                    clearButton.setVisibility(View.GONE);
                }
            }
        });

        // 列表
        listView = findViewById(R.id.listView);
        listView.setOnItemClickListener(listItemClickListener);
        // The header holds the location, history and hot views and shifts every list position by
        // one; it is added before setAdapter, which older platform versions require.
        headerView = LayoutInflater.from(this).inflate(R.layout.item_list_city_header, null);
        listView.addHeaderView(headerView);

        letterBar = findViewById(R.id.bar_letter);
        letterBar.setOnSelectChangedListener(new LetterSlideBar.OnLetterSelectListener() {
            @Override
            public void onLetterSelected(String letter) {
                // letterIndex values are already ListView positions, so they go straight to
                // setSelection.
                listView.setSelection(letterIndex.get(letter));
            }
        });

        locationText = findViewById(R.id.tv_location);
        locationText.setOnClickListener(cityClickListener);
        // These grids live in the header view, not the activity layout, so they are looked up on
        // headerView.
        historyGrid = headerView.findViewById(R.id.gly_history);
        historyLayout = headerView.findViewById(R.id.rly_history);
        hotGrid = headerView.findViewById(R.id.gly_hot);

        // 适配器
        adapter = new CityAdapter();
        listView.setAdapter(adapter);

        // Both run once at startup: loadCities fills the list and grids when its reply arrives,
        // and locate updates locationText.
        loadCities();
        locate();
    }

    /**
     * 城市列表适配器
     */
    private class CityAdapter extends BaseAdapter {

        @Override
        public int getViewTypeCount() {
            // Two row layouts, group header and city; the list recycles convertView per type, so a
            // reused view always has the layout that matches getItemViewType.
            return 2;
        }

        @Override
        public int getCount() {
            return displayItems.size();
        }

        @Override
        public Object getItem(int position) {
            return displayItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            Object obj = getItem(position);
            // Group letters are stored as Strings and cities as CityVo, so the element's class
            // alone decides the row type.
            if (obj instanceof String) {
                return TYPE_GROUP;
            } else {
                return TYPE_CITY;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            ViewHolder holder;
            // Both layouts expose tv_title, so a single ViewHolder shape fits either row type.
            if (convertView == null) {
                if (getItemViewType(position) == TYPE_CITY) {
                    view = View.inflate(CityActivity.this, R.layout.item_list_city, null);
                } else {
                    view = View.inflate(CityActivity.this, R.layout.item_list_city_group, null);
                }
                holder = new ViewHolder();
                holder.titleView = view.findViewById(R.id.tv_title);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }
            Object item = displayItems.get(position);
            if (item instanceof String) {
                holder.titleView.setText(item.toString());
            } else {
                CityVo cityVo = (CityVo) item;
                holder.titleView.setText(cityVo.getRegionName());
            }
            return view;
        }

    }

    static class ViewHolder {
        TextView titleView;
    }

}
