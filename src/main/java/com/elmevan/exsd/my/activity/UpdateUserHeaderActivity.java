/*
 * Lets the user pick a preset avatar from a list and sends the choice to the server as a user-info
 * update. initData builds avatarKeys, a flat array in which label strings and empty strings act as
 * group headers and the remaining keys are selectable avatars; AvatarAdapter renders that array,
 * and the item click listener submits a tapped avatar right away. UserApi posts the result to
 * UpdateHandler as what 225287 for a response or 225288 for a failure, which call onUpdateResponse
 * or onRequestFailed. The click listener, the adapter's highlight and these callbacks all share
 * selectedAvatar, and every failure path resets it to the stored "logoImg" value.
 */
package com.elmevan.exsd.my.activity;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elmevan.exsd.R;
import com.elmevan.exsd.common.activity.base.BaseActivity;
import com.elmevan.exsd.common.dialog.LoadingDialog;
import com.elmevan.exsd.common.util.DeviceUtil;
import com.elmevan.exsd.common.util.Logger;
import com.elmevan.exsd.common.util.PrefsUtil;
import com.elmevan.exsd.common.util.RequestParams;
import com.elmevan.exsd.common.util.StringUtil;
import com.elmevan.exsd.common.util.ToastUtil;
import com.elmevan.exsd.common.util.WeakHandler;
import com.elmevan.exsd.common.vo.BaseVo;
import com.elmevan.exsd.my.activity.presenter.UserInfoFields;
import com.elmevan.exsd.my.api.UserApi;
import com.elmevan.exsd.my.avatar.AvatarHelper;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class UpdateUserHeaderActivity extends BaseActivity {

    /**
     * Created at field initialization with this activity as host; UserApi posts results to it.
     */
    private UpdateHandler handler = new UpdateHandler(this);
    /**
     * Built lazily on the first showLoading call and reused for later requests.
     */
    private LoadingDialog progressDialog;
    private UserInfoFields fieldMapper;
    private AvatarAdapter adapter;
    private ListView listView;

    /**
     * Set to 4 in initData; through fieldMapper it selects both the request field key and the
     * preferences key.
     */
    private int fieldType = 0;
    /**
     * The avatar key currently highlighted; it starts as the stored "logoImg" value.
     */
    private String selectedAvatar;
    /**
     * Stays null until initData runs, and every adapter method reads it, so the adapter must not
     * be attached before then.
     */
    private String[] avatarKeys = null;

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.tv_left:
                    closeActivity();
                    break;
                case R.id.tv_save:
                    submitAvatar();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * If getFieldKey or put throws, the error is only logged and the params are sent without the
     * avatar field.
     */
    private RequestParams buildParams(String value) {
        RequestParams params = new RequestParams(this);
        try {
            params.put(fieldMapper.getFieldKey(fieldType), value);
        } catch (Exception e) {
            Logger.debug(UpdateUserHeaderActivity.class.getSimpleName(), e.toString());
        }
        return params;
    }

    /**
     * Any outcome other than a non-null response with code "10000" restores selectedAvatar from
     * preferences, undoing the tap.
     */
    private void onUpdateResponse(Message message) {
        hideLoading();
        BaseVo responseVo = (BaseVo) message.obj;
        if (responseVo == null) {
            selectedAvatar = PrefsUtil.getString(this, "logoImg");
            ToastUtil.show(this, R.string.str_server_error);
            return;
        }

        String code = responseVo.getCode();
        if ("10000".equals(code)) {
            // On success, the new key is stored under the preferences key for fieldType and the
            // list redraws so the highlight follows selectedAvatar.
            PrefsUtil.put(this, fieldMapper.getPrefsKey(fieldType), selectedAvatar);
            adapter.notifyDataSetChanged();
        } else {
            // The toast shows the server's own message text.
            selectedAvatar = PrefsUtil.getString(this, "logoImg");
            ToastUtil.show(this, responseVo.getMsg());
        }
    }

    /**
     * Sends selectedAvatar as it stands; the loading dialog is shown after the request starts and
     * is hidden in either handler callback.
     */
    private void submitAvatar() {
        if (DeviceUtil.isNetworkAvailable(this)) {
            Type type = new TypeToken<BaseVo>() {
            }.getType();
            UserApi.getInstance().updateUserInfo(handler, buildParams(selectedAvatar),
                    225287,
                    225288, type);
            showLoading();
        } else {
            // Without a network, the tap is undone locally and no request is made.
            selectedAvatar = PrefsUtil.getString(this, "logoImg");
            ToastUtil.show(this, R.string.str_internet_error);
        }
    }

    private void showLoading() {
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(this);
        }
        progressDialog.show();
    }

    private void hideLoading() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    private void closeActivity() {
        finish();
    }

    /**
     * Same rollback as a failed response, triggered by what 225288.
     */
    private void onRequestFailed() {
        hideLoading();
        selectedAvatar = PrefsUtil.getString(this, "logoImg");
        ToastUtil.show(this, R.string.str_server_error);
    }

    public void initViews() {
        TextView titleText = findViewById(R.id.tv_title);
        titleText.setText(getString(R.string.str_select_header));
        TextView closeText = findViewById(R.id.tv_left);
        closeText.setOnClickListener(clickListener);
        adapter = new AvatarAdapter();
        listView = findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Header rows are not selectable; position indexes avatarKeys directly because no
                // header or footer views are added to the list.
                int type = adapter.getItemViewType(position);
                if (type == AvatarAdapter.ViewType.ITEM) {
                    // Every tap on an avatar row starts an update request, including a tap on the
                    // avatar already selected.
                    selectedAvatar = avatarKeys[position];
                    submitAvatar();
                }
            }
        });
        // Attached after the click listener; the adapter's data comes from avatarKeys, which
        // initData has already filled.
        listView.setAdapter(adapter);
    }

    public void initData() {

        fieldMapper = new UserInfoFields(this);
        // field type used for the header image
        fieldType = 4;
        // The default list holds both groups: the str_nv label, girl01 to girl05, the str_man
        // label, boy01 to boy05, then an empty trailing header. Both branches below replace this
        // array.
        avatarKeys = new String[]{
                getString(R.string.str_nv),
                "girl01",
                "girl02",
                "girl03",
                "girl04",
                "girl05",
                getString(R.string.str_man),
                "boy01",
                "boy02",
                "boy03",
                "boy04",
                "boy05",
                ""};

        selectedAvatar = PrefsUtil.getString(this, "logoImg");

        // With no stored avatar both groups are offered; otherwise only one group is shown, chosen
        // by whether the stored key contains "boy". For example, "boy03" gives ["", boy01…boy05,
        // ""] with boy03 highlighted, while "girl02" or any other key gives the girl list.
        if (TextUtils.isEmpty(PrefsUtil.getString(this, "logoImg") )) {
            avatarKeys = new String[]{
                    getString(R.string.str_nv),
                    "girl01",
                    "girl02",
                    "girl03",
                    "girl04",
                    "girl05",
                    getString(R.string.str_man),
                    "boy01",
                    "boy02",
                    "boy03",
                    "boy04",
                    "boy05",
                    ""
            };
        } else {
            if (StringUtil.trimToString(PrefsUtil.getString(this, "logoImg")).contains("boy")) {
                avatarKeys = new String[]{"", "boy01", "boy02", "boy03", "boy04", "boy05", ""};
                selectedAvatar = PrefsUtil.getString(this, "logoImg"); //高亮男生头像
            } else {
                avatarKeys = new String[]{"", "girl01", "girl02", "girl03", "girl04", "girl05", ""};
                selectedAvatar = PrefsUtil.getString(this, "logoImg"); //高亮女生头像
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_user_header);
        // initData must run first, because initViews creates the adapter, and the adapter reads
        // avatarKeys as soon as the list lays it out.
        initData();
        initViews();
    }

    /**
     * Routes UserApi results by what: 225287 carries the BaseVo response in obj, and 225288
     * signals a failed request; other values are ignored.
     */
    private static class UpdateHandler extends WeakHandler<UpdateUserHeaderActivity> {

        public UpdateHandler(UpdateUserHeaderActivity host) {
            super(host);
        }

        @Override
        public void onMessage(UpdateUserHeaderActivity host, Message msg) {
            switch (msg.what) {
                case 225287:
                    host.onUpdateResponse(msg);
                    break;
                case 225288:
                    host.onRequestFailed();
                    break;
                default:
                    break;
            }
        }

    }


    /**
     * Only the fields for the row's type are filled: titleText for group rows, avatarImage and
     * selectIcon for item rows.
     */
    static class AvatarViewHolder {

        TextView titleText;
        ImageView avatarImage;
        ImageView selectIcon;
    }

    private class AvatarAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public AvatarAdapter() {
            inflater = LayoutInflater.from(UpdateUserHeaderActivity.this);
        }

        @Override
        public int getCount() {
            return avatarKeys.length;
        }

        @Override
        public Object getItem(int position) {
            return avatarKeys[position];
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * An entry is a group header when it equals either label string or is empty; everything
         * else is an avatar key. For example, "" and the str_man text return GROUP, while "boy02"
         * returns ITEM.
         */
        @Override
        public int getItemViewType(int position) {

            String key = avatarKeys[position];
            if (key.equals(getString(R.string.str_man)) || key.equals(getString(R.string.str_nv)) || TextUtils.isEmpty(key)) {
                return ViewType.GROUP;
            }

            return ViewType.ITEM;
        }

        /**
         * Two view types let ListView recycle group views and item views separately, so a recycled
         * view always matches the layout its holder was built for.
         */
        @Override
        public int getViewTypeCount() {
            return ViewType.TYPE_COUNT;
        }

        private class ViewType {

            public static final int GROUP = 0;
            public static final int ITEM = 1;
            public static final int TYPE_COUNT = 2;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            String key = avatarKeys[position];
            AvatarViewHolder holder = null;
            if (view == null) {
                holder = new AvatarViewHolder();
                if (getItemViewType(position) == ViewType.GROUP) {
                    view = inflater.inflate(R.layout.item_list_header_group, null);
                    holder.titleText = view.findViewById(R.id.tv_title);
                } else {
                    view = inflater.inflate(R.layout.item_list_header, null);
                    holder.avatarImage = view.findViewById(R.id.iv_header);
                    holder.selectIcon = view.findViewById(R.id.iv_select);
                }
                view.setTag(holder);
            } else {
                holder = (AvatarViewHolder) view.getTag();
            }

            if (getItemViewType(position) == ViewType.GROUP) {
                holder.titleText.setText(key);
                // Empty keys are headers drawn with a text size of 0, so they show no title.
                if (TextUtils.isEmpty(key)) {
                    holder.titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 0);
                } else {
                    holder.titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                }
            } else {
                // AvatarHelper maps the key to a drawable resource.
                holder.avatarImage.setImageResource(AvatarHelper.avatarIconRes(key));
                // selectedAvatar changes as soon as a row is tapped, before the server answers,
                // and goes back to the stored avatar when the update fails.
                boolean isSelected = key.equals(selectedAvatar);
                holder.selectIcon.setSelected(isSelected);
            }

            return view;
        }
    }
}
