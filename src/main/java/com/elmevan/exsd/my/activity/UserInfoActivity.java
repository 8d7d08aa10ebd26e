/*
 * Shows the user's profile from values held in PrefsUtil and lets the user edit them. Name and
 * email open UpdateUserInfoActivity, and the header, mobile and bank card rows open their own
 * screens, while birthday and sex are picked on this page. A picker choice sets pendingType and
 * pendingValue, submitIfChanged compares them with the stored value, and submitUpdate sends them
 * through UserApi with UserInfoHandler as the reply target. The handler hands the reply to
 * handleUpdateResponse, which saves the value to preferences. A successful sex change can chain a
 * second request that swaps the avatar.
 */
package com.elmevan.exsd.my.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.TimePickerView;
import com.bigkoo.pickerview.OptionsPickerView;
import com.elmevan.exsd.R;
import com.elmevan.exsd.bankcard.activity.BankCardsActivity;
import com.elmevan.exsd.common.activity.base.BaseActivity;
import com.elmevan.exsd.common.dialog.LoadingDialog;
import com.elmevan.exsd.common.util.DateUtil;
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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class UserInfoActivity extends BaseActivity {

    private ImageView headerImage;
    private TextView userNameView;
    private TextView birthdayView;
    private TextView sexView;
    private TextView emailView;
    private TextView mobileView;
    private TimePickerView birthdayPicker;
    private OptionsPickerView<String> sexPicker;
    private LoadingDialog loadingDialog;
    private ArrayList<String> sexOptions;
    /**
     * Maps a pendingType to its request key, label, stored value and preference key. It is created
     * in initData, which runs after initView, so it is null while initView runs.
     */
    private UserInfoFields presenter;
    /**
     * Field edited by the current request: 2 birthday, 3 sex, 4 avatar (0 and 1 are only passed to
     * UpdateUserInfoActivity). It is read again when the reply arrives, so whatever was set last
     * before the reply decides how the reply is applied.
     */
    private int pendingType;
    /**
     * Value sent for pendingType: the birthday as yyyy-MM-dd, the sex as the picker index string,
     * or the avatar as girl01 or boy01.
     */
    private String pendingValue;
    /**
     * Built along with the activity's fields, so it already exists when the first request passes
     * it to UserApi.
     */
    private UserInfoHandler handler = new UserInfoHandler(this);

    public void initView() {
        ((TextView) findViewById(R.id.tv_title)).setText(getString(R.string.str_user_info));
        ((TextView) findViewById(R.id.tv_left)).setOnClickListener(clickListener);
        ((RelativeLayout) findViewById(R.id.rly_header)).setOnClickListener(clickListener);
        ((RelativeLayout) findViewById(R.id.rly_user_name)).setOnClickListener(clickListener);
        ((RelativeLayout) findViewById(R.id.rly_birthday)).setOnClickListener(clickListener);
        ((RelativeLayout) findViewById(R.id.rly_sex)).setOnClickListener(clickListener);
        ((RelativeLayout) findViewById(R.id.rly_email)).setOnClickListener(clickListener);
        ((RelativeLayout) findViewById(R.id.rly_mobile)).setOnClickListener(clickListener);
        ((RelativeLayout) findViewById(R.id.rly_bank_card)).setOnClickListener(clickListener);
        headerImage = findViewById(R.id.iv_header);
        userNameView = findViewById(R.id.tv_user_name);
        birthdayView = findViewById(R.id.tv_birthday);
        // The birthday is stored as the seconds string written in handleUpdateResponse. Only a
        // non-empty value is converted to yyyy-MM-dd; an empty one shows the empty hint instead.
        String birthday = PrefsUtil.getString(this, "birthday");
        if (TextUtils.isEmpty(birthday)) {
            birthdayView.setText(orEmptyHint(birthday));
        } else {
            birthdayView.setText(DateUtil.formatUnixTime(StringUtil.toLong(orEmptyHint(birthday)).longValue(), "yyyy-MM-dd"));
        }
        sexView = findViewById(R.id.tv_sex);
        sexView.setText(sexText(PrefsUtil.getString(this, "sex")));
        emailView = findViewById(R.id.tv_email);
        mobileView = findViewById(R.id.tv_mobile);
        // A non-empty phone is shown through StringUtil.formatPhone; an empty one shows the empty
        // hint.
        String mobile = PrefsUtil.getString(this, "phone");
        if (!TextUtils.isEmpty(mobile)) {
            mobileView.setText(StringUtil.formatPhone(mobile));
        } else {
            mobileView.setText(orEmptyHint(mobile));
        }
        refreshUserInfo();
    }

    public void initData() {
        presenter = new UserInfoFields(this);
    }

    private void closePage() {
        finish();
    }

    private String orEmptyHint(String value) {
        return TextUtils.isEmpty(value) ? getString(R.string.str_info_is_empty) : value;
    }

    private String sexText(String sex) {
        // A non-empty code is parsed with StringUtil.toInt and labelled by AvatarHelper; an empty
        // code shows the empty hint.
        return TextUtils.isEmpty(sex) ? getString(R.string.str_info_is_empty) : AvatarHelper.getSexLabel(this, StringUtil.toInt(sex));
    }

    /**
     * Puts value under the request key of the current pendingType. If the lookup or put throws,
     * the error is only logged and the params are returned without that field.
     */
    private RequestParams buildUpdateParams(String value) {
        RequestParams params = new RequestParams(this);
        try {
            params.put(presenter.getFieldKey(pendingType), value);
        } catch (Exception e) {
            Logger.debug("UserInfoActivity", e.toString());
        }
        return params;
    }

    /**
     * Rereads avatar, name and email from preferences. It runs in initView and again in onResume,
     * so edits made on the screens this page opens show on return.
     */
    private void refreshUserInfo() {
        // The picture is derived from the stored logoImg name, so saving a new avatar name changes
        // the image on the next refresh.
        int avatarRes = AvatarHelper.avatarIconRes(PrefsUtil.getString(this, "logoImg"));
        headerImage.setImageResource(avatarRes);
        userNameView.setText(orEmptyHint(PrefsUtil.getString(this, "userName")));
        emailView.setText(orEmptyHint(PrefsUtil.getString(this, "email")));
    }

    private void openHeaderEditor() {
        startActivity(new Intent(this, UpdateUserHeaderActivity.class));
    }

    private void openBankCards() {
        startActivity(new Intent(this, BankCardsActivity.class));
    }

    /**
     * Built lazily on first show, so its start date is taken from birthdayView at that moment;
     * later opens reuse the same picker.
     */
    private void showBirthdayPicker() {
        if (birthdayPicker == null) {
            initBirthdayPicker();
        }
        birthdayPicker.show();
    }

    private void showSexPicker() {
        if (sexPicker == null) {
            initSexPicker();
        }
        sexPicker.show();
    }

    private void openModifyMobile() {
        startActivity(new Intent(this, ModifyMobileActivity.class));
    }

    private void openUpdateInfo(int type) {
        Intent intent = new Intent(this, UpdateUserInfoActivity.class);
        intent.putExtra("type", type);
        startActivity(intent);
    }

    private void initBirthdayPicker() {
        birthdayPicker = new TimePickerView(this, TimePickerView.Type.YEAR_MONTH_DAY);
        Calendar calendar = Calendar.getInstance(Locale.CHINA);
        // Allows the current year and the 120 years before it; if the current year is Y, the range
        // is Y-120 to Y.
        birthdayPicker.setRange(calendar.get(Calendar.YEAR) - 120, calendar.get(Calendar.YEAR));
        // The view shows the stored birthday as yyyy-MM-dd; the empty hint parses to null (today).
        birthdayPicker.setTime(DateUtil.parseDate(birthdayView.getText().toString(), "yyyy-MM-dd"));
        birthdayPicker.setCyclic(false);
        birthdayPicker.setCancelable(true);
        birthdayPicker.setCanceledOnTouchOutside(false);
        birthdayPicker.setOnTimeSelectListener(new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(String date) {
                pendingType = 2;
                // The picker reports yyyy-MM-dd HH:mm, so the time part is cut off before
                // comparing and sending.
                pendingValue = DateUtil.convertDateFormat(date, "yyyy-MM-dd HH:mm", "yyyy-MM-dd");
                // A birthday later than today is rejected
                if (!DateUtil.isAfter(
                        DateUtil.parseDate(pendingValue, "yyyy-MM-dd"),
                        DateUtil.parseDate(DateUtil.formatDate(System.currentTimeMillis()), "yyyy-MM-dd"))) {
                    submitIfChanged();
                    // Dismissed only on an accepted date, whether or not submitIfChanged sends it;
                    // on the error toast the picker stays open for another try.
                    birthdayPicker.dismiss();
                } else {
                    ToastUtil.show(UserInfoActivity.this, UserInfoActivity.this.getString(R.string.str_birthday_error));
                }
            }
        });
    }

    private void initSexPicker() {
        // Index 0 is str_nv and index 1 is str_man. The index is also the stored sex code, which
        // handleUpdateResponse and syncSexWithAvatar depend on.
        sexOptions = new ArrayList<>();
        sexOptions.add(getString(R.string.str_nv));
        sexOptions.add(getString(R.string.str_man));
        sexPicker = new OptionsPickerView<>(this);
        sexPicker.setPicker(sexOptions);
        sexPicker.setCyclic(false);
        sexPicker.setCancelable(true);
        // Preselects the row whose index equals the stored sex code.
        sexPicker.setSelectOptions(StringUtil.toInt(PrefsUtil.getString(this, "sex")));
        sexPicker.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3) {
                pendingType = 3;
                // options1 is the chosen row, so the value sent is "0" or "1".
                pendingValue = StringUtil.toStr(Integer.valueOf(options1));
                submitIfChanged();
            }
        });
    }

    /**
     * Two guards come before sending. An empty value shows the is-empty toast, and a value equal
     * to the stored one shows the is-same toast; only a changed value reaches submitUpdate. Both
     * toasts insert the field label from presenter.
     */
    private void submitIfChanged() {
        if (TextUtils.isEmpty(pendingValue)) {
            ToastUtil.show(this, String.format(getString(R.string.str_x_is_empty), presenter.getFieldLabel(pendingType)));
            return;
        }
        if (pendingValue.equals(presenter.getStoredFieldValue(pendingType))) {
            ToastUtil.show(this, String.format(getString(R.string.str_x_is_same), presenter.getFieldLabel(pendingType)));
            return;
        }
        submitUpdate();
    }

    private void submitUpdate() {
        // Without a network only a toast is shown, and pendingType and pendingValue keep their
        // values.
        if (DeviceUtil.isNetworkAvailable(this)) {
            Type type = new TypeToken<BaseVo>() {
            }.getType();
            // 225287 / 225288: success and failure message codes
            UserApi.getInstance()
                    .updateUserInfo(handler, buildUpdateParams(pendingValue), 225287,
                            225288, type);
            // hideLoading closes it when either reply message reaches the handler.
            showLoading();
        } else {
            ToastUtil.show(this, R.string.str_internet_error);
        }
    }

    private void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    private void showLoading() {
        // Created once and reused for later requests.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
        loadingDialog.show();
    }

    private void onServerError() {
        hideLoading();
        ToastUtil.show(this, R.string.str_server_error);
    }

    // Switches to the default avatar of the stored sex when the current avatar doesn't match it
    private void syncSexWithAvatar() {
        String sex = StringUtil.toStr(PrefsUtil.getString(this, "sex"));
        String avatar = StringUtil.toStr(PrefsUtil.getString(this, "logoImg"));
        // The avatar is kept only for sex "0" with a name containing girl, or sex "1" with one
        // containing boy. For example, sex "1" with avatar girl03 makes both sides true, so boy01
        // is sent. Any sex code other than "0" also gets boy01.
        if ((!sex.equals("0") || !avatar.contains("girl"))
                && (!sex.equals("1") || !avatar.contains("boy"))) {
            pendingType = 4;
            pendingValue = sex.equals("0") ? "girl01" : "boy01";
            // Bypasses submitIfChanged and overwrites pendingType with 4, so the reply to this
            // request is handled as an avatar change.
            submitUpdate();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView uses only preferences and views. initData then creates presenter, which clicks
        // and replies need.
        setContentView(R.layout.activity_user_info);
        initView();
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshUserInfo();
    }

    /**
     * Runs for the success message, with msg.obj carrying the parsed BaseVo. Only code "10000"
     * applies pendingValue; any other code shows the server's message and leaves preferences
     * unchanged.
     */
    private void handleUpdateResponse(Message msg) {
        hideLoading();
        BaseVo vo = (BaseVo) msg.obj;
        if (vo == null) {
            ToastUtil.show(this, R.string.str_server_error);
            return;
        }
        if ("10000".equals(vo.getCode())) {
            if (pendingType == 2) {
                birthdayView.setText(pendingValue);
                // Saved as seconds parsed from yyyy-MM-dd, the form that initView converts back
                // through formatUnixTime.
                PrefsUtil.putString(this, presenter.getPrefsKey(pendingType),
                        StringUtil.toStr(Long.valueOf(DateUtil.parseToSeconds(pendingValue, "yyyy-MM-dd"))));
            } else if (pendingType == 3) {
                sexView.setText(sexOptions.get(StringUtil.toInt(pendingValue)));
                PrefsUtil.putString(this, presenter.getPrefsKey(pendingType), pendingValue);
                // Runs after the new sex is saved, so the comparison uses it; it may send a second
                // request for the avatar.
                syncSexWithAvatar();
            } else if (pendingType == 4) {
                PrefsUtil.putString(this, presenter.getPrefsKey(pendingType), pendingValue);
                // Rereads avatar, name and email from preferences so the saved change is shown.
                refreshUserInfo();
            }
        } else {
            ToastUtil.show(this, vo.getMsg());
        }
    }

    /**
     * One listener serves every row. Name (type 0) and email (type 1) go to
     * UpdateUserInfoActivity, and birthday and sex open pickers on this page.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.tv_left:
                    closePage();
                    break;
                case R.id.rly_header:
                    openHeaderEditor();
                    break;
                case R.id.rly_user_name:
                    openUpdateInfo(0);
                    break;
                case R.id.rly_birthday:
                    showBirthdayPicker();
                    break;
                case R.id.rly_sex:
                    showSexPicker();
                    break;
                case R.id.rly_email:
                    openUpdateInfo(1);
                    break;
                case R.id.rly_mobile:
                    openModifyMobile();
                    break;
                case R.id.rly_bank_card:
                    openBankCards();
                    break;
            }
        }
    };

    /**
     * Static, so it holds no implicit reference to the activity; the activity instance is passed
     * into onMessage.
     */
    private static class UserInfoHandler extends WeakHandler<UserInfoActivity> {

        public UserInfoHandler(UserInfoActivity activity) {
            super(activity);
        }

        @Override
        public void onMessage(UserInfoActivity activity, Message msg) {
            // Any other what value is ignored.
            switch (msg.what) {
                case 225287:
                    activity.handleUpdateResponse(msg);
                    break;
                case 225288:
                    activity.onServerError();
                    break;
            }
        }
    }

}
