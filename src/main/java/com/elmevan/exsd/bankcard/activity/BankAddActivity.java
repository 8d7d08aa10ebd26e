/*
 * Lets the user add a bank card. submit trims the form, checks it with BankCardValidator, joins
 * province, city and branch into one address string, and posts it through BankCardApi.addCard when
 * the network is up. The reply reaches AddHandler, which routes the success code to
 * handleAddResult and the failure code to handleError; both close the loading dialog. initKeyboard
 * runs before initViews because it creates the validator that submit needs, and it scrolls the
 * form when the soft keyboard would cover the focused field.
 */
package com.elmevan.exsd.bankcard.activity;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elmevan.exsd.R;
import com.elmevan.exsd.bankcard.api.BankCardApi;
import com.elmevan.exsd.common.activity.base.BaseActivity;
import com.elmevan.exsd.common.dialog.LoadingDialog;
import com.elmevan.exsd.common.util.DeviceUtil;
import com.elmevan.exsd.common.util.KeyboardWatcher;
import com.elmevan.exsd.common.util.Logger;
import com.elmevan.exsd.common.util.PrefsUtil;
import com.elmevan.exsd.common.util.RequestParams;
import com.elmevan.exsd.common.util.StringUtil;
import com.elmevan.exsd.common.util.ToastUtil;
import com.elmevan.exsd.common.util.WeakHandler;
import com.elmevan.exsd.common.vo.BaseVo;
import com.elmevan.exsd.my.activity.presenter.BankCardValidator;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class BankAddActivity extends BaseActivity {
    private final String tag = "BankAddActivity";
    private EditText realNameEdit;
    private EditText bankCardNoEdit;
    private EditText bankTypeEdit;
    private EditText provinceEdit;
    private EditText cityEdit;
    private EditText branchNameEdit;
    private TextView nextView;
    private EditText phoneEdit;
    private LoadingDialog progressDialog;
    /**
     * Created in initKeyboard, not initViews; submit depends on it being set.
     */
    private BankCardValidator validator;
    private ScrollView scrollView;
    /**
     * 用于处理网络请求信息
     */
    private AddHandler handler = new AddHandler(this);

    /**
     * Runs on the success message. A null body is shown as a server error, only code "10000"
     * closes the screen, and any other code shows the server's own message text.
     */
    private void handleAddResult(Message msg) {
        dismissProgress();
        BaseVo resp = (BaseVo) msg.obj;

        if (resp == null) {
            //请求异常
            ToastUtil.show(this, R.string.str_server_error);
        } else {
            if ("10000".equals(resp.getCode())) {
                BankAddActivity.this.finish();
            } else {
                ToastUtil.show(this, resp.getMsg());
            }
        }
    }

    /**
     * The joined address is sent under "branch" and the real name under "accountName". A failing
     * put is only logged, so the request still goes out with whichever keys were set.
     */
    private RequestParams buildParams(String realName
            , String bankCardNo
            , String bankType
            , String address
            , String phone) {
        RequestParams params = new RequestParams(this);
        try {
            params.put("cardNo", bankCardNo);
            params.put("banks", bankType);
            params.put("branch", address);
            params.put("phone", phone);
            params.put("accountName", realName);
        } catch (Exception ex) {
            Logger.debug(tag, ex.toString());
        }
        return params;
    }

    /**
     * One LoadingDialog is created on first use and reused for the rest of the activity's life.
     */
    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(this);
        }
        progressDialog.show();
    }

    /**
     * 关闭进度条对话框
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    private void goBack() {
        this.finish();
    }

    /**
     * 提交请求
     */
    private void submit() {
        // Every field is trimmed before validation, so surrounding spaces never reach the
        // validator or the server.
        String realName = StringUtil.trimToString(realNameEdit.getText());
        String bankCardNo = StringUtil.trimToString(bankCardNoEdit.getText());
        String bankType = StringUtil.trimToString(bankTypeEdit.getText());
        String province = StringUtil.trimToString(provinceEdit.getText());
        String city = StringUtil.trimToString(cityEdit.getText());
        String branchBank = StringUtil.trimToString(branchNameEdit.getText());
        String phone = StringUtil.trimToString(phoneEdit.getText());

        // Province is not passed to the validator, so it may stay blank; the other six values must
        // pass before anything is sent.
        if (validator.validateBankCard(realName, bankCardNo, bankType, city
                , branchBank, phone)) {
            StringBuilder sb = new StringBuilder();
            // Example: province "A", city "B", branch "C" give "A"+province suffix, then "B"+city
            // suffix, then "C"+branch suffix. With a blank province the string starts at the city.
            if (!TextUtils.isEmpty(province)) {
                sb.append(province + this.getString(R.string.str_province));
            }
            sb.append(city + this.getString(R.string.str_city));
            sb.append(branchBank + this.getString(R.string.str_branch_bank));

            // With no network nothing is sent and no dialog appears; only the toast is shown.
            if (DeviceUtil.isNetworkAvailable(this)) {
                Type type = new TypeToken<BaseVo>() {
                }.getType();
                // The bank type is wrapped between the str_china and str_bank strings before
                // sending. The two int codes are the what values AddHandler switches on, so the
                // two places must stay in step.
                BankCardApi.getInstance().addCard(handler
                        , buildParams(realName, bankCardNo
                                , this.getString(R.string.str_china) + bankType
                                        + this.getString(R.string.str_bank), sb.toString(), phone)
                        , 327685
                        , 327686, type);
                showProgress();
            } else {
                ToastUtil.show(this, R.string.str_internet_error);
            }
        }
    }

    /**
     * Failure message path: there is no response to read, so only a generic server error toast is
     * shown.
     */
    private void handleError() {
        dismissProgress();
        ToastUtil.show(this, R.string.str_server_error);
    }

    /**
     * 点击监听器
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_next:
                    submit();
                    break;
                case R.id.tv_left:
                    goBack();
                    break;
                default:
                    break;
            }
        }
    };

    public void initViews() {
        TextView tvTitle = this.findViewById(R.id.tv_title);
        tvTitle.setText(this.getString(R.string.str_add_bank_card));
        this.findViewById(R.id.tv_left).setOnClickListener(clickListener);

        scrollView = findViewById(R.id.scrollView);

        phoneEdit =  this.findViewById(R.id.et_phone);
        // Phone is prefilled from preferences but stays editable.
        phoneEdit.setText(StringUtil.trimToString(PrefsUtil.getString(this, "phone")));

        realNameEdit = this.findViewById(R.id.et_real_name);
        realNameEdit.setText(StringUtil.trimToString(PrefsUtil.getString(this, "realName")));
        // Real name is prefilled from preferences and locked, so the account name sent always
        // matches the stored value.
        realNameEdit.setEnabled(false);

        bankCardNoEdit = this.findViewById(R.id.et_bank_card_no);
        bankTypeEdit = this.findViewById(R.id.et_bank_type);
        provinceEdit = this.findViewById(R.id.et_province);
        cityEdit = this.findViewById(R.id.et_city);
        branchNameEdit = this.findViewById(R.id.et_branch_name);

        nextView = this.findViewById(R.id.tv_next);
        nextView.setOnClickListener(clickListener);
    }

    public void initKeyboard() {
        validator = new BankCardValidator(this);
        KeyboardWatcher keyboardWatcher = new KeyboardWatcher(this);
        keyboardWatcher.setKeyboardListener(new KeyboardWatcher.KeyboardListener() {
            @Override
            public void onKeyboardChanged(boolean keyboardShown, final int keyboardHeight) {
                if (keyboardShown) {
                    View focusView = getWindow().getDecorView().findFocus();
                    int viewLocation[] = new int[2];
                    focusView.getLocationOnScreen(viewLocation);
                    // distance is the gap from the focused view's top edge to the keyboard's top.
                    // Example: a 1920 px screen, an 800 px keyboard and a field top at 1000 px
                    // give 120 px. If 150 dp is 450 px, that is under the threshold.
                    final int distance = DeviceUtil.getScreenHeight(BankAddActivity.this) - keyboardHeight - viewLocation[1];
                    if (distance < DeviceUtil.dp2px(BankAddActivity.this, 150.0F)) {
                        // 输入框被遮住
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Continuing the example, this scrolls to the current scrollY +
                                // 450 − 120, that is 330 px further, which leaves 150 dp between
                                // the field and the keyboard.
                                int scrollDistance = scrollView.getScrollY() + DeviceUtil.dp2px(BankAddActivity.this, 150.0F) - distance;
                                scrollView.scrollTo(0, scrollDistance);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * 来统一处理跟网络请求相关的信息
     */
    private static class AddHandler extends WeakHandler<BankAddActivity> {
        /**
         * 这个实现必要接口的构造方法
         */
        public AddHandler(BankAddActivity reference) {
            super(reference);
        }

        @Override
        public void onMessage(BankAddActivity reference, Message msg) {
            // These cases must match the success and failure codes passed to addCard in submit.
            switch (msg.what) {
                // 添加银行卡成功
                case 327685:
                    reference.handleAddResult(msg);
                    break;
                // 添加银行卡失败
                case 327686:
                    reference.handleError();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_bank_add);
        // initKeyboard goes first to create the validator. Its listener touches scrollView only
        // when the keyboard shows, and by then initViews has assigned it.
        initKeyboard();
        initViews();
    }
}
