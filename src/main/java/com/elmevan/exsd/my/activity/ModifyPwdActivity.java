/*
 * Changes the login password. The user enters the old password and the new one twice. After
 * validation, both passwords are sent as MD5 hashes to the password update call. The reply comes
 * back through MessageHandler under a reply code or a failure code, each handled by a method that
 * first hides the loading dialog. On the success code, a one-button dialog appears; confirming it
 * clears the stored user and restarts at LoginActivity in a fresh task.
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
import com.elmevan.exsd.common.dialog.ConfirmDialog;
import com.elmevan.exsd.common.dialog.LoadingDialog;
import com.elmevan.exsd.common.util.DeviceUtil;
import com.elmevan.exsd.common.util.Logger;
import com.elmevan.exsd.common.util.RequestParams;
import com.elmevan.exsd.common.util.StringUtil;
import com.elmevan.exsd.common.util.ToastUtil;
import com.elmevan.exsd.common.util.UserSession;
import com.elmevan.exsd.common.util.WeakHandler;
import com.elmevan.exsd.common.vo.BaseVo;
import com.elmevan.exsd.my.activity.presenter.SecurityFormValidator;
import com.elmevan.exsd.my.api.UserApi;
import com.elmevan.exsd.common.util.Md5Util;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

/**
 * 修改登录密码
 *
 */
public class ModifyPwdActivity extends BaseActivity {

    private EditText oldPwdInput;
    private EditText newPwdInput;
    private EditText confirmPwdInput;
    private TextView submitButton;
    private LoadingDialog loadingDialog;
    private ConfirmDialog tipDialog;
    private SecurityFormValidator validator;

    /**
     * Its cases must match the codes 225289 and 225296 given to updatePassword.
     */
    private MessageHandler handler = new MessageHandler(this);

    /**
     * Only the back and submit views use this listener; other ids do nothing.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_left:
                    closePage();
                    break;
                case R.id.tv_submit:
                    onSubmitClick();
                    break;
            }
        }
    };

    /**
     * Both passwords are passed through Md5Util.md5 before being added, under "password" and
     * "oldPassword". The confirmation is never sent; it only feeds validation. A thrown exception
     * is logged, and the params built so far are still returned.
     */
    private RequestParams buildPwdParams(String oldPwd, String newPwd) {
        RequestParams params = new RequestParams(this);
        try {
            params.put("password", Md5Util.md5(newPwd));
            params.put("oldPassword", Md5Util.md5(oldPwd));
        } catch (Exception e) {
            Logger.debug("ModifyPwdActivity", e.toString());
        }
        return params;
    }

    // 修改密码结果
    private void onModifyResult(Message msg) {
        // Handles code 225289. A "10000" reply does not close the page directly; it waits for the
        // user to confirm the tip dialog. Other codes show the server message.
        hideLoading();
        BaseVo vo = (BaseVo) msg.obj;
        if (vo == null) {
            ToastUtil.show(this, R.string.str_server_error);
        } else if ("10000".equals(vo.getCode())) {
            showSuccessTip();
        } else {
            ToastUtil.show(this, vo.getMsg());
        }
    }

    // 显示加载窗口
    private void showLoading() {
        // Built on first use and reused afterwards.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
        loadingDialog.show();
    }

    // 隐藏加载窗口
    private void hideLoading() {
        // The null check lets the reply paths call this even if no dialog exists.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    // 关闭页面
    private void closePage() {
        finish();
    }

    // 提交验证
    private void onSubmitClick() {
        // All three fields are trimmed, so a password typed as " abc " is validated and hashed as
        // "abc".
        String oldPwd = StringUtil.trimToString(oldPwdInput.getText());
        String newPwd = StringUtil.trimToString(newPwdInput.getText());
        String confirmPwd = StringUtil.trimToString(confirmPwdInput.getText());
        // The validator checks all three values together; on rejection, no request is sent.
        if (validator.validateChangePassword(oldPwd, newPwd, confirmPwd)) {
            // Checked only after validation; when offline, a toast is shown and nothing is sent.
            if (!DeviceUtil.isNetworkAvailable(this)) {
                ToastUtil.show(this, R.string.str_internet_error);
                return;
            }
            Type type = new TypeToken<BaseVo>() {
            }.getType();
            // Codes 225289 and 225296 route the reply to onModifyResult and onModifyError.
            UserApi.getInstance().updatePassword(handler, buildPwdParams(oldPwd, newPwd), 225289,
                    225296, type);
            // The dialog is shown after the request call has been made.
            showLoading();
        }
    }

    /**
     * Handles code 225296 with the generic server-error toast.
     */
    private void onModifyError() {
        hideLoading();
        ToastUtil.show(this, R.string.str_server_error);
    }

    // 显示成功提示窗
    private void showSuccessTip() {
        // A new dialog is built on every success and assigned to tipDialog, which the listener
        // below dismisses.
        tipDialog = new ConfirmDialog(this, getString(R.string.str_tip), getString(R.string.str_modify_pwd_success));
        // With the cancel button hidden, confirm is the intended way out; onCancel only dismisses
        // the dialog.
        tipDialog.setHideCancel(true);
        tipDialog.setConfirmText(getString(R.string.str_confirm));
        tipDialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                // The dialog is dismissed before the session is cleared and the login screen is
                // opened.
                tipDialog.dismiss();
                logoutAndExit();
            }

            @Override
            public void onCancel() {
                tipDialog.dismiss();
            }
        });
        if (tipDialog.isShowing()) {
            tipDialog.dismiss();
        }
        tipDialog.show();
    }

    // 退出登录并到登录页面
    private void logoutAndExit() {
        // The stored user is cleared before navigating, so the order is: session first, then
        // login.
        UserSession.getInstance().clearUser(this);
        goToLogin();
    }

    // 到登录页面
    private void goToLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        // NEW_TASK with CLEAR_TASK removes every activity in the current task, including this one,
        // so no finish call is needed and Back cannot return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * As a static class it holds no implicit activity reference; the activity is passed in on each
     * message.
     */
    private static class MessageHandler extends WeakHandler<ModifyPwdActivity> {

        public MessageHandler(ModifyPwdActivity activity) {
            super(activity);
        }

        @Override
        public void onMessage(ModifyPwdActivity activity, Message msg) {
            switch (msg.what) {
                case 225289:
                    activity.onModifyResult(msg);
                    break;
                case 225296:
                    activity.onModifyError();
                    break;
            }
        }
    }

    public void initViews() {
        TextView tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(getString(R.string.str_modify_pwd));

        TextView tvLeft = findViewById(R.id.tv_left);
        tvLeft.setOnClickListener(clickListener);

        oldPwdInput = findViewById(R.id.et_old_pwd);
        newPwdInput = findViewById(R.id.et_new_pwd);
        confirmPwdInput = findViewById(R.id.et_new_pwd_again);

        submitButton = findViewById(R.id.tv_submit);
        submitButton.setOnClickListener(clickListener);
    }

    public void initData() {
        validator = new SecurityFormValidator(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_pwd);
        // validator is only used on submit, so creating it after initViews is fine.
        initViews();
        initData();
    }
}
