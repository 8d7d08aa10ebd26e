/*
 * Runs the first step of changing the bound phone number. It shows the number stored in
 * preferences, requests an SMS code for it, and submits the typed code for checking before moving
 * on to ModifyMobileNextActivity. All clicks go through one listener. The send and next actions
 * validate, check the network, show a loading dialog and start a request tagged with a reply code
 * and a failure code. MessageHandler routes those codes back to result or error methods, which
 * hide the dialog first. A successful send starts a 120-second ResendTimer that keeps the send
 * button disabled until it ends or the page is destroyed.
 */
package com.elmevan.exsd.my.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elmevan.exsd.R;
import com.elmevan.exsd.common.activity.base.BaseActivity;
import com.elmevan.exsd.common.api.ApiService;
import com.elmevan.exsd.common.dialog.LoadingDialog;
import com.elmevan.exsd.common.util.DeviceUtil;
import com.elmevan.exsd.common.util.Logger;
import com.elmevan.exsd.common.util.PrefsUtil;
import com.elmevan.exsd.common.util.RequestParams;
import com.elmevan.exsd.common.util.StringUtil;
import com.elmevan.exsd.common.util.ToastUtil;
import com.elmevan.exsd.common.util.WeakHandler;
import com.elmevan.exsd.common.vo.BaseVo;
import com.elmevan.exsd.my.activity.presenter.SecurityFormValidator;
import com.elmevan.exsd.my.api.UserApi;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

/**
 * 修改手机第一步
 *
 */
public class ModifyMobileActivity extends BaseActivity {

    private TextView phoneText;
    private EditText codeInput;
    private TextView sendCodeButton;
    private TextView nextButton;
    private LoadingDialog loadingDialog;
    private SecurityFormValidator validator;
    private ResendTimer timer;
    /**
     * Loaded from preferences under "phone" in initData. It is both displayed and used as the
     * send-code target, and this screen gives the user no way to edit it.
     */
    private String phone;

    /**
     * Built during field initialization, so it exists before onCreate runs. The what codes it
     * switches on must match the codes passed to the API calls below.
     */
    private MessageHandler handler = new MessageHandler(this);

    /**
     * One listener serves the back, send-code and next views; clicks on any other id fall through
     * and do nothing.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_next:
                    onNextClick();
                    break;
                case R.id.tv_left:
                    closePage();
                    break;
                case R.id.tv_code:
                    onSendCodeClick();
                    break;
            }
        }
    };

    // 发送验证码结果
    private void onSendCodeResult(Message msg) {
        // Handles message 1. A null body counts as a server error. Only the "10000" code starts
        // the countdown; any other code shows the server's own message and leaves the send button
        // enabled for another try.
        hideLoading();
        BaseVo vo = (BaseVo) msg.obj;
        if (vo == null) {
            ToastUtil.show(this, R.string.str_server_error);
        } else if ("10000".equals(vo.getCode())) {
            startCountdown();
        } else {
            ToastUtil.show(this, vo.getMsg());
        }
    }

    // 显示加载窗口
    private void showLoading() {
        // Built lazily on first use and then reused for every later request.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
        loadingDialog.show();
    }

    // 隐藏加载窗口
    private void hideLoading() {
        // The null check lets every result and error path call this, even if no dialog was ever
        // created.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    // 关闭页面
    private void closePage() {
        finish();
    }

    // 下一步
    private void onNextClick() {
        // The code is trimmed first, so surrounding spaces never reach the validator or the
        // request.
        String enCode = StringUtil.trimToString(codeInput.getText());
        // If validation fails, the method ends here: no request is sent and no dialog is shown.
        if (validator.validateCode(enCode)) {
            // The network check comes after validation; when offline, a toast is shown and nothing
            // is sent.
            if (!DeviceUtil.isNetworkAvailable(this)) {
                ToastUtil.show(this, R.string.str_internet_error);
                return;
            }
            // The TypeToken captures BaseVo as the type the reply is parsed into, which matches
            // the cast in onVerifyResult.
            Type type = new TypeToken<BaseVo>() {
            }.getType();
            // 225297 and 225298 are the reply and failure codes; MessageHandler maps them to
            // onVerifyResult and onVerifyError.
            UserApi.getInstance().updateRegPhoneStep1(handler, buildVerifyParams(enCode), 225297,
                    225298, type);
            showLoading();
        }
    }

    /**
     * Only the entered code is sent, under "phoneCode"; the phone number is not part of this
     * request. If put throws, the exception is just logged and whatever was added is still
     * returned.
     */
    private RequestParams buildVerifyParams(String enCode) {
        RequestParams params = new RequestParams(this);
        try {
            params.put("phoneCode", enCode);
        } catch (Exception e) {
            Logger.debug("ModifyMobileActivity", e.toString());
        }
        return params;
    }

    /**
     * Handles message 225297. On "10000", the second step opens and this page finishes, so Back
     * from step two does not come back here. Any other code shows the server message and keeps the
     * page open for a retry.
     */
    private void onVerifyResult(Message msg) {
        hideLoading();
        BaseVo vo = (BaseVo) msg.obj;
        if (vo == null) {
            ToastUtil.show(this, R.string.str_server_error);
        } else if ("10000".equals(vo.getCode())) {
            openNextPage();
            finish();
        } else {
            ToastUtil.show(this, vo.getMsg());
        }
    }

    /**
     * Handles message 225298 and shows the same generic server-error toast as a null body.
     */
    private void onVerifyError() {
        hideLoading();
        ToastUtil.show(this, R.string.str_server_error);
    }

    // 发送验证码
    private void onSendCodeClick() {
        // Validates the stored phone rather than typed input, since this screen has no phone
        // field.
        if (validator.validateMobile(phone)) {
            if (!DeviceUtil.isNetworkAvailable(this)) {
                ToastUtil.show(this, R.string.str_internet_error);
                return;
            }
            // Here the dialog is shown before the request starts, so it stays up for the whole
            // round trip.
            showLoading();
            Type type = new TypeToken<BaseVo>() {}.getType();
            // Message codes 1 and 2 route the reply to onSendCodeResult and onSendCodeError.
            ApiService.getInstance().sendPhoneCode(handler, buildSendCodeParams(phone), 1, 2, type);
        }
    }

    /**
     * Builds the same three fields as the second step; the two screens differ only in codeType,
     * which is "3" here.
     */
    private RequestParams buildSendCodeParams(String phone) {
        RequestParams params = new RequestParams(this);
        try {
            params.put("phone", phone);
            params.put("codeType", "3");
            params.put("smsType", "1");
        } catch (Exception e) {
            Logger.debug("ModifyMobileActivity", e.toString());
        }
        return params;
    }

    // 发送验证码失败
    private void onSendCodeError() {
        hideLoading();
        ToastUtil.show(this, R.string.str_server_error);
    }

    // 打开下一步修改手机页面
    private void openNextPage() {
        Intent intent = new Intent(this, ModifyMobileNextActivity.class);
        startActivity(intent);
        finish();
    }

    // 启动发送验证码倒计时功能
    private void startCountdown() {
        // Any running timer is cancelled first, so a second successful send never leaves two
        // timers writing to the button.
        stopCountdown();
        // The timer runs 120000 ms in total and ticks every 1000 ms, so the label counts down from
        // about 120 seconds.
        timer = new ResendTimer(120000, 1000);
        timer.start();
        // onFinish is the only place that enables the button again.
        sendCodeButton.setEnabled(false);
    }

    // 停止发送验证码倒计时功能
    private void stopCountdown() {
        // Setting the field to null after cancel makes a repeat call, such as from onDestroy, a
        // no-op.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // ResendTimer is an inner class that touches this activity's views. Cancelling it here
        // stops further ticks after destruction.
        stopCountdown();
    }

    /**
     * As a static class it has no implicit reference to the activity. WeakHandler hands the
     * activity to onMessage on each call, and unknown what codes are ignored.
     */
    private static class MessageHandler extends WeakHandler<ModifyMobileActivity> {

        public MessageHandler(ModifyMobileActivity activity) {
            super(activity);
        }

        @Override
        public void onMessage(ModifyMobileActivity activity, Message msg) {
            switch (msg.what) {
                case 1:
                    activity.onSendCodeResult(msg);
                    break;
                case 2:
                    activity.onSendCodeError();
                    break;
                case 225297:
                    activity.onVerifyResult(msg);
                    break;
                case 225298:
                    activity.onVerifyError();
                    break;
            }
        }
    }

    /**
     * Non-static because its callbacks update sendCodeButton and call the activity's getString.
     */
    private class ResendTimer extends CountDownTimer {

        public ResendTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Runs once the full 120 seconds have passed, enabling the button and switching its
            // label to resend.
            sendCodeButton.setEnabled(true);
            sendCodeButton.setText(getString(R.string.str_resend));
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // The cast applies before the division, so the long becomes an int first; values up to
            // 120000 fit, for example 45300 ms becomes 45.
            int second = (int) millisUntilFinished / 1000;
            // A tick under one second gives 0 and is skipped, so the last count stays until
            // onFinish replaces it.
            if (second > 0) {
                sendCodeButton.setText(String.format(getString(R.string.str_send_phone_code_during), second));
            }
        }
    }

    public void initViews() {
        TextView tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(getString(R.string.str_change_phone));

        TextView tvLeft = findViewById(R.id.tv_left);
        tvLeft.setOnClickListener(clickListener);

        phoneText = findViewById(R.id.tv_mobile);
        // Reads phone, so initData must already have run; onCreate keeps that order.
        phoneText.setText(StringUtil.formatPhone(phone));
        codeInput = findViewById(R.id.et_code);

        sendCodeButton = findViewById(R.id.tv_code);
        sendCodeButton.setOnClickListener(clickListener);

        nextButton = findViewById(R.id.tv_next);
        nextButton.setOnClickListener(clickListener);
    }

    public void initData() {
        validator = new SecurityFormValidator(this);
        phone = PrefsUtil.getString(this, "phone");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_mobile);
        // This order is required because initViews formats phone, which initData loads.
        initData();
        initViews();
    }
}
