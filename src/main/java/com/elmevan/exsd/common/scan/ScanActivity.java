/*
 * Handles a decoded QR code for registration: the text must contain a fixed invite-link prefix,
 * and what follows becomes a user code sent to the server for the user's info. Replies come back
 * as messages through ResultHandler, which calls onUserInfoResult or onUserInfoFailed by message
 * code. A success code opens RegisterActivity and closes the scanner. Every other outcome ends in
 * the reused confirm dialog, whose button restarts the camera preview.
 */
package com.elmevan.exsd.common.scan;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.elmevan.exsd.R;
import com.elmevan.exsd.common.api.ApiService;
import com.elmevan.exsd.common.dialog.ConfirmDialog;
import com.elmevan.exsd.common.dialog.LoadingDialog;
import com.elmevan.exsd.common.util.DeviceUtil;
import com.elmevan.exsd.common.util.Logger;
import com.elmevan.exsd.common.util.RequestParams;
import com.elmevan.exsd.common.util.ToastUtil;
import com.elmevan.exsd.common.util.WeakHandler;
import com.elmevan.exsd.common.util.zxing.BaseScanActivity;
import com.elmevan.exsd.common.vo.BaseVo;
import com.elmevan.exsd.my.activity.RegisterActivity;
import com.elmevan.exsd.my.vo.UserInfoVo;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.Result;

import java.lang.reflect.Type;

/**
 * 扫描注册二维码
 */
public class ScanActivity extends BaseScanActivity {


    private final String logTag = "ScanActivity";

    private LoadingDialog loadingDialog;
    private ConfirmDialog confirmDialog;

    protected ImageView rightIcon;

    private ResultHandler handler = new ResultHandler(this);

    @Override
    public void initViews() {
        titleView = findViewById(R.id.tv_title);
        titleView.setText(getString(R.string.str_scan));
        rightIcon = findViewById(R.id.iv_right);
        rightIcon.setOnClickListener(rightClickListener);

        // Built once with no title or content. The failure text is set each time in
        // showRescanDialog.
        confirmDialog = new ConfirmDialog(this, null, null);
        confirmDialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                // Both paths restart the preview with no delay, so scanning resumes however the
                // dialog is closed.
                restartPreviewAfterDelay(0L);
            }

            @Override
            public void onCancel() {
                restartPreviewAfterDelay(0L);
            }
        });
        // With cancel hidden and back and outside touches disabled, the confirm button is the only
        // way to close it, and it always restarts the preview.
        confirmDialog.setHideCancel(true);
        confirmDialog.setCancelable(false);
        confirmDialog.setCanceledOnTouchOutside(false);
    }


    private View.OnClickListener rightClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.iv_right) {
            }
        }
    };


    @Override
    public void onHandleMessage(Message msg) {

    }


    @Override
    public void onDecodeSucceeded(Result rawResult, Bitmap barcode) {
        String result = rawResult.getText();
        // Empty text returns without any dialog or preview restart.
        if (TextUtils.isEmpty(result)) {
            return;
        }
        int len;

        // The prefix is the template cut after its last slash, which drops the format placeholder,
        // and len is its length. substring(len) takes everything after that many characters as the
        // user code, so the prefix followed by ab12 gives ab12.
        if (result.contains("http://www.invite-register.example/#/register/%s".substring(0, len = "http://www.invite-register.example/#/register/%s".lastIndexOf("/") + 1)))
            requestUserInfo(result.substring(len));
        else showRescanDialog();

    }


    @Override
    public void onScanReady() {
    }

    @Override
    public void onScanTimeout() {

    }

    private void openRegister(UserInfoVo vo) {

        Intent intent = new Intent(this, RegisterActivity.class);
        intent.putExtra("userInfoVo", vo);
        startActivity(intent);
        // Finishing removes the scanner from the back stack, so pressing back in registration
        // doesn't return here.
        finish();
    }

    private void requestUserInfo(String userCode) {

        if (TextUtils.isEmpty(userCode)) {
            showRescanDialog();
            return;
        }

        if (!DeviceUtil.isNetworkAvailable(this)) {
            // Without network a toast is shown, then the rescan dialog.
            ToastUtil.show(this, R.string.str_internet_error);
            showRescanDialog();
            return;
        }

        // Shown before the request; both handler outcomes dismiss it.
        showLoadingDialog();
        // Gson's TypeToken subclass keeps the full generic type BaseVo<UserInfoVo> for parsing,
        // which a plain class literal would erase.
        Type typeToken = new TypeToken<BaseVo<UserInfoVo>>() {
        }.getType();
        // ResultHandler dispatches on these two codes: 225281 goes to onUserInfoResult and 225282
        // to onUserInfoFailed.
        ApiService.getInstance().getPersonalBase(handler, buildParams(userCode), 225281, 225282, typeToken);
    }

    private RequestParams buildParams(String userCode) {
        RequestParams params = new RequestParams(this);
        // A failing put is only logged, and the request still goes out without userCode.
        try {
            params.put("userCode", userCode);
        } catch (Exception e) {
            Logger.debug(logTag, e.toString());
        }
        return params;
    }

    /**
     * 处理用户信息
     */
    private void onUserInfoResult(Message msg) {
        dismissLoadingDialog();

        BaseVo<UserInfoVo> vo = (BaseVo<UserInfoVo>) msg.obj;
        // A null body shows a toast, then the rescan dialog.
        if (vo == null) {
            ToastUtil.show(this, R.string.str_server_error);
            showRescanDialog();
        } else {
            // Only code 10000 opens registration; any other code shows the rescan dialog with no
            // toast.
            if ("10000".equals(vo.getCode())) {
                openRegister(vo.getData());
            } else {
                showRescanDialog();
            }
        }
    }


    private void showRescanDialog() {

        // The single dialog is reused, so every call resets it: the null title hides the title
        // view, and the content and button text are set again.
        confirmDialog.setTitleAndContent(null, getString(R.string.str_scan_failed));
        confirmDialog.setConfirmText(getString(R.string.str_rescan));
        confirmDialog.show();
    }


    private void showLoadingDialog() {
        // Created lazily on the first request and reused afterwards.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
        loadingDialog.show();
    }

    private void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    private void onUserInfoFailed() {
        dismissLoadingDialog();
        ToastUtil.show(this, R.string.str_server_error);
        showRescanDialog();
    }


    private static class ResultHandler extends WeakHandler<ScanActivity> {

        public ResultHandler(ScanActivity scanActivity) {
            super(scanActivity);
        }

        @Override
        public void onMessage(ScanActivity scanActivity, Message msg) {
            // Messages with other what values are ignored.
            switch (msg.what) {
                case 225281:
                    scanActivity.onUserInfoResult(msg);
                    break;
                case 225282:
                    scanActivity.onUserInfoFailed();
                    break;
            }
        }
    }
}
