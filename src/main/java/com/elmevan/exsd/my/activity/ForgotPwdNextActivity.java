/*
 * Second step of password reset: takes the phone number and code passed in the intent, checks the
 * two new-password fields and posts them to the server. A submit click validates, checks the
 * network, shows a loading dialog and calls forgetPassword with what codes 5 and 6.
 * ForgotPwdNextHandler routes those replies to handleResponse or handleError, and both dismiss the
 * dialog before acting.
 */
package com.elmevan.exsd.my.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elmevan.exsd.R;
import com.elmevan.exsd.common.activity.base.BaseActivity;
import com.elmevan.exsd.common.dialog.LoadingDialog;
import com.elmevan.exsd.common.util.DeviceUtil;
import com.elmevan.exsd.common.util.Logger;
import com.elmevan.exsd.common.util.Md5Util;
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
 * Desc: 忘记密码第二步，设置新密码
 */
public class ForgotPwdNextActivity extends BaseActivity {
    private EditText passwordInput;
    private EditText passwordAgainInput;
    private LoadingDialog loadingDialog;
    private SecurityFormValidator formValidator;
    private ForgotPwdNextHandler handler = new ForgotPwdNextHandler(this);
    private String phone;
    private String phoneCode;

    private RequestParams buildParams(String password) {
        RequestParams params = new RequestParams(this);
        try {
            params.put("phone", phone);
            params.put("phoneCode", phoneCode);
            // Sent as md5, like the login and the password change.
            params.put("password", Md5Util.md5(password));
        } catch (Exception e) {
            Logger.debug("ForgotPwdNextActivity", e.toString());
        }
        return params;
    }

    private void onSubmitClick() {
        // The values that are validated and hashed are the trimToString results, not the raw field
        // text.
        String password = StringUtil.trimToString(passwordInput.getText());
        String passwordAgain = StringUtil.trimToString(passwordAgainInput.getText());
        // A failed check ends the click before any network use or dialog.
        if (!formValidator.validateNewPassword(password, passwordAgain)) {
            return;
        }
        // Checked before showLoading, so an offline tap shows a toast without leaving a dialog
        // open.
        if (!DeviceUtil.isNetworkAvailable(this)) {
            ToastUtil.show(this, R.string.str_internet_error);
            return;
        }
        showLoading();
        // The raw BaseVo type matches the raw cast in handleResponse.
        Type type = new TypeToken<BaseVo>() {
        }.getType();
        UserApi.getInstance().forgetPassword(handler, buildParams(password), 5, 6, type);
    }

    /**
     * On "10000" the login page opens afresh, closing both steps of this flow.
     */
    private void handleResponse(Message msg) {
        dismissLoading();
        BaseVo response = (BaseVo) msg.obj;
        // A null obj gets the generic server-error toast.
        if (response == null) {
            ToastUtil.show(this, R.string.str_server_error);
        } else if ("10000".equals(response.getCode())) {
            ToastUtil.show(this, R.string.str_reset_password_success);
            Intent intent = new Intent(this, LoginActivity.class);
            // NEW_TASK together with CLEAR_TASK empties the current task, so LoginActivity becomes
            // its only activity and Back cannot return to either reset step.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        } else {
            // Any other code shows the server's own message.
            ToastUtil.show(this, response.getMsg());
        }
    }

    private void handleError() {
        dismissLoading();
        ToastUtil.show(this, R.string.str_server_error);
    }

    private void showLoading() {
        // Created on first use and reused for later submits.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
        loadingDialog.show();
    }

    private void dismissLoading() {
        // Null only if no submit has shown the dialog yet.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_next:
                    onSubmitClick();
                    break;
                case R.id.tv_left:
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_pwd_next);
        // initData runs first, so formValidator, phone and phoneCode are set before initView wires
        // up the click listeners that use them.
        initData();
        initView();
    }

    public void initView() {
        ((TextView) findViewById(R.id.tv_title)).setText(getString(R.string.str_forget_password));
        ((TextView) findViewById(R.id.tv_left)).setOnClickListener(clickListener);
        passwordInput = findViewById(R.id.et_new_pwd);
        passwordAgainInput = findViewById(R.id.et_new_pwd_again);
        findViewById(R.id.tv_next).setOnClickListener(clickListener);
    }

    public void initData() {
        formValidator = new SecurityFormValidator(this);
        // A missing extra leaves phone or phoneCode null, and buildParams puts that value as it
        // is.
        phone = getIntent().getStringExtra("phone");
        phoneCode = getIntent().getStringExtra("phoneCode");
    }

    /**
     * 5 and 6 are the reset result and error.
     */
    private static class ForgotPwdNextHandler extends WeakHandler<ForgotPwdNextActivity> {
        public ForgotPwdNextHandler(ForgotPwdNextActivity owner) {
            super(owner);
        }

        @Override
        public void onMessage(ForgotPwdNextActivity owner, Message msg) {
            // Any other what value is ignored.
            switch (msg.what) {
                case 5:
                    owner.handleResponse(msg);
                    break;
                case 6:
                    owner.handleError();
                    break;
                default:
                    break;
            }
        }
    }
}
