/*
 * Edits one user-info field, chosen by the "type" extra, and sends the new value to the server.
 * initData reads the field type and creates UserInfoFields; initViews then uses them for the
 * title, the label and the stored value, so initData must run first. submit checks the trimmed
 * text and calls UserApi with InfoHandler, which routes a response to onUpdateResponse and a
 * failure to onRequestFailed. A successful response stores the text in preferences and closes the
 * screen.
 */
package com.elmevan.exsd.my.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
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
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class UpdateUserInfoActivity extends BaseActivity {
    /**
     * Built with this activity as host during field initialization; UserApi posts results to it.
     */
    private InfoHandler handler = new InfoHandler(this);
    private LoadingDialog progressDialog;
    private UserInfoFields fieldMapper;
    private EditText editText;
    private TextView saveButton;
    /**
     * Read from the "type" extra in initData, defaulting to 0; through fieldMapper it picks the
     * label, the request key, the preferences key and the stored value.
     */
    private int fieldType;
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.tv_left:
                    closeActivity();
                    break;
                case R.id.tv_save:
                    submit();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * A failure in getFieldKey or put is only logged, and the params go out without the edited
     * field.
     */
    private RequestParams buildParams(String value) {
        RequestParams params = new RequestParams(this);
        try {
            params.put(fieldMapper.getFieldKey(fieldType), value);
        } catch (Exception e) {
            Logger.debug(UpdateUserInfoActivity.class.getSimpleName(), e.toString());
        }
        return params;
    }

    private void onUpdateResponse(Message message) {
        hideLoading();
        BaseVo responseVo = (BaseVo) message.obj;
        if (responseVo == null) {
            ToastUtil.show(this, R.string.str_server_error);
            return;
        }

        // "10000" is treated as success; any other code shows the server's message and keeps the
        // screen open so the user can try again.
        String code = responseVo.getCode();
        if ("10000".equals(code)) {
            // The text is read from the field again at this point and trimmed, so the stored value
            // is the field's current content, not a copy taken in submit.
            PrefsUtil.put(this, fieldMapper.getPrefsKey(fieldType), StringUtil.trimToString(editText.getText()));
            closeActivity();
        } else {
            ToastUtil.show(this, responseVo.getMsg());
        }
    }

    /**
     * Three checks run in order: empty after trimming, unchanged from the stored value, then
     * network; each failing check shows a toast and sends nothing. For example, "  abc " when
     * "abc" is stored is rejected as unchanged.
     */
    private void submit() {
        String value = StringUtil.trimToString(editText.getText());
        if (TextUtils.isEmpty(value)) {
            ToastUtil.show(this, String.format(getString(R.string.str_x_is_empty),
                    fieldMapper.getFieldLabel(fieldType)));
            return;
        }
        String oldValue = fieldMapper.getStoredFieldValue(fieldType);
        if (value.equals(oldValue)) {
            ToastUtil.show(this, String.format(getString(R.string.str_x_is_same),
                    fieldMapper.getFieldLabel(fieldType)));
            return;
        }
        if (DeviceUtil.isNetworkAvailable(this)) {
            Type type = new TypeToken<BaseVo>() {
            }.getType();
            UserApi.getInstance().updateUserInfo(handler, buildParams(value),
                    225287,
                    225288, type);
            showLoading();
        } else {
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
     * Hides the loading dialog and keeps the user's text so it can be submitted again.
     */
    private void onRequestFailed() {
        hideLoading();
        ToastUtil.show(this, R.string.str_server_error);
    }

    public void initViews() {

        TextView titleText = this.findViewById(R.id.tv_title);
        titleText.setText(fieldMapper.getFieldLabel(fieldType));
        TextView mLabel = this.findViewById(R.id.tv_name);
        mLabel.setText(fieldMapper.getFieldLabel(fieldType));
        TextView closeText = findViewById(R.id.tv_left);
        closeText.setOnClickListener(clickListener);
        editText = findViewById(R.id.et_value);
        editText.setText(fieldMapper.getStoredFieldValue(fieldType));
        // Only type 0 gets a length limit; other types accept any length.
        if (fieldType == 0) {
            // field type 0 is limited to 12 characters
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});
        }
        saveButton = findViewById(R.id.tv_save);
        saveButton.setOnClickListener(clickListener);
    }

    public void initData() {

        Intent intent = getIntent();

        fieldType = intent.getIntExtra("type",
                0);
        fieldMapper = new UserInfoFields(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_user_info);
        // Order matters: initViews reads fieldMapper, which is null before initData, and
        // fieldType, which is still 0 until initData reads the extra.
        initData();
        initViews();
    }

    /**
     * Dispatches on what: 225287 for a server response and 225288 for a failed request; other
     * values are ignored.
     */
    private static class InfoHandler extends WeakHandler<UpdateUserInfoActivity> {

        public InfoHandler(UpdateUserInfoActivity host) {
            super(host);
        }

        @Override
        public void onMessage(UpdateUserInfoActivity host, Message msg) {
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
}
