/*
 * First step of password recovery: the user gets an SMS code for a phone number and then has that
 * code checked before moving on. The code button calls onSendCodeClick, and a successful reply
 * (codes 1 and 2) starts a 120-second countdown. The next button calls onNextClick, and a
 * successful reply (codes 3 and 4) opens ForgotPwdNextActivity with the phone and code that
 * onNextClick saved in fields. ForgotPwdHandler routes each what code to its handler, and every
 * handler closes the loading dialog first. The countdown is cancelled when it restarts and in
 * onDestroy.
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
import com.elmevan.exsd.common.util.RequestParams;
import com.elmevan.exsd.common.util.StringUtil;
import com.elmevan.exsd.common.util.ToastUtil;
import com.elmevan.exsd.common.util.WeakHandler;
import com.elmevan.exsd.common.vo.BaseVo;
import com.elmevan.exsd.my.activity.presenter.SecurityFormValidator;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

/**
 * Desc: 忘记密码 Activity
 */

public class ForgotPwdActivity extends BaseActivity {
    private EditText accountInput;
    private EditText codeInput;
    private TextView nextButton;
    private TextView codeButton;
    private LoadingDialog loadingDialog;
    private ForgotPwdHandler handler = new ForgotPwdHandler(this);
    /**
     * Created in initData; it checks the phone and code input and returns false to stop a request.
     */
    private SecurityFormValidator formValidator;
    /**
     * At most one timer runs at a time; the field is null when none is running.
     */
    private CodeCountDownTimer countDownTimer;
    /**
     * Set by onNextClick and read later by openNextStep, so the next screen gets the values that
     * were sent for verification.
     */
    private String phone;
    private String phoneCode;

    /**
     * Send-code request: the phone number plus codeType and smsType, both passed as ints parsed
     * from "8" and "1".
     */
    private RequestParams buildSendCodeParams(String mobile) {
        RequestParams params = new RequestParams(this);
        try {
            params.put("phone", mobile);
            params.put("codeType", StringUtil.toInt("8"));
            params.put("smsType", StringUtil.toInt("1"));
        } catch (Exception e) {
            Logger.debug("ForgotPwdActivity", e.toString());
        }
        return params;
    }

    /**
     * Verify request: the phone, the entered code and codeType, here put as the string "8".
     */
    private RequestParams buildVerifyParams(String mobile, String code) {
        RequestParams params = new RequestParams(this);
        try {
            params.put("phone", mobile);
            params.put("phoneCode", code);
            params.put("codeType", "8");
        } catch (Exception e) {
            Logger.debug("ForgotPwdActivity", e.toString());
        }
        return params;
    }

    /**
     * Code "10000" moves to the next screen; a null body shows the generic server error, and any
     * other code shows the server's message.
     */
    private void handleVerifyResponse(Message msg) {
        dismissLoading();
        BaseVo response = (BaseVo) msg.obj;
        if (response == null) {
            ToastUtil.show(this, R.string.str_server_error);
        } else if ("10000".equals(response.getCode())) {
            openNextStep();
        } else {
            ToastUtil.show(this, response.getMsg());
        }
    }

    /**
     * Only a successful send starts the countdown, so a failed send leaves the button usable.
     */
    private void handleSendCodeResponse(Message msg) {
        dismissLoading();
        BaseVo response = (BaseVo) msg.obj;
        if (response == null) {
            ToastUtil.show(this, R.string.str_server_error);
        } else if ("10000".equals(response.getCode())) {
            startCountdown();
        } else {
            ToastUtil.show(this, response.getMsg());
        }
    }

    private void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
        loadingDialog.show();
    }

    private void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    private void closePage() {
        finish();
    }

    /**
     * Drives the resend button: each tick shows the seconds left, and onFinish enables the button
     * again with the resend label.
     */
    private class CodeCountDownTimer extends CountDownTimer {
        public CodeCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            codeButton.setEnabled(true);
            codeButton.setText(getString(R.string.str_resend));
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // The long is cast to int before dividing, which is fine for the 120000 ms used; with
            // 95400 ms left, the button shows 95.
            int time = (int) millisUntilFinished / 1000;
            // A tick with under one second left would read 0 and is skipped, so the last count
            // shown stays until onFinish.
            if (time > 0) {
                codeButton.setText(String.format(getString(R.string.str_send_phone_code_during), time));
            }
        }
    }

    private void openNextStep() {
        Intent intent = new Intent(this, ForgotPwdNextActivity.class);
        intent.putExtra("phone", phone);
        intent.putExtra("phoneCode", phoneCode);
        startActivity(intent);
    }

    /**
     * The values go into fields rather than locals because openNextStep runs later, from the
     * verify reply, and needs them.
     */
    private void onNextClick() {
        phone = StringUtil.trimToString(accountInput.getText());
        phoneCode = StringUtil.trimToString(codeInput.getText());

        if (!formValidator.validateMobileAndCode(phone, phoneCode)) {
            return;
        }
        if (!DeviceUtil.isNetworkAvailable(this)) {
            ToastUtil.show(this, R.string.str_internet_error);
            return;
        }
        Type type = new TypeToken<BaseVo>() {
        }.getType();
        // 3 and 4 are the success and error codes ForgotPwdHandler switches on for verification.
        ApiService.getInstance().validatePhoneCode(handler,buildVerifyParams(phone, phoneCode),
                3, 4, type);
        showLoading();
    }

    private void handleVerifyError() {
        dismissLoading();
        ToastUtil.show(this, R.string.str_server_error);
    }

    private void onSendCodeClick() {
        // A local phone is used here, so sending a code does not change the phone field that
        // openNextStep passes on.
        String phone = StringUtil.trimToString(accountInput.getText());
        if (!formValidator.validateMobile(phone)) {
            return;
        }
        if (!DeviceUtil.isNetworkAvailable(this)) {
            ToastUtil.show(this, R.string.str_internet_error);
            return;
        }
        // Here the dialog is shown before the request; handleSendCodeResponse or
        // handleSendCodeError closes it.
        showLoading();
        Type type = new TypeToken<BaseVo>() {
        }.getType();
        // 1 and 2 are the codes for the send-code reply.
        ApiService.getInstance().sendPhoneCode(handler,buildSendCodeParams(phone),
                1, 2, type);
    }

    private void handleSendCodeError() {
        dismissLoading();
        ToastUtil.show(this, R.string.str_server_error);
    }

    /**
     * One listener serves the back, send-code and next controls, which it tells apart by view id.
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
                default:
                    break;
            }
        }
    };

    /**
     * Cancelling any running timer first keeps two timers from writing to the button at once; the
     * button stays disabled until onFinish.
     */
    private void startCountdown() {
        cancelCountdown();
        countDownTimer = new CodeCountDownTimer(120000L, 1000L);
        countDownTimer.start();
        codeButton.setEnabled(false);
    }

    private void cancelCountdown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the timer so no tick or finish touches the views of the destroyed screen.
        cancelCountdown();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_pwd);
        // initView runs before initData; formValidator is needed only once a click arrives, which
        // is after onCreate.
        initView();
        initData();
    }

    public void initView() {
        ((TextView) findViewById(R.id.tv_title)).setText(getString(R.string.str_forget_password));
        ((TextView) findViewById(R.id.tv_left)).setOnClickListener(clickListener);
        accountInput = findViewById(R.id.et_account);
        codeInput = findViewById(R.id.et_code);
        codeButton = findViewById(R.id.tv_code);
        codeButton.setOnClickListener(clickListener);
        nextButton = findViewById(R.id.tv_next);
        nextButton.setOnClickListener(clickListener);
    }


    public void initData() {
        formValidator = new SecurityFormValidator(this);
    }

    private static class ForgotPwdHandler extends WeakHandler<ForgotPwdActivity> {
        public ForgotPwdHandler(ForgotPwdActivity owner) {
            super(owner);
        }

        @Override
        public void onMessage(ForgotPwdActivity owner, Message msg) {
            switch (msg.what) {
                case 1:
                    owner.handleSendCodeResponse(msg);
                    break;
                case 2:
                    owner.handleSendCodeError();
                    break;
                case 3:
                    owner.handleVerifyResponse(msg);
                    break;
                case 4:
                    owner.handleVerifyError();
                    break;

                default:
                    break;
            }
        }
    }
}
