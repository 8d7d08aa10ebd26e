/*
 * Lets the user send free-text feedback. Tapping commit runs submitFeedback, which checks the text
 * and the network, sends the text through UserApi and shows a loading dialog. FeedbackHandler
 * routes the reply by its what code to handleSubmitResponse or handleSubmitError, and both close
 * the dialog. On success the text box is cleared; any other outcome shows a toast and keeps the
 * text for another try.
 */
package com.elmevan.exsd.my.activity;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elmevan.exsd.R;
import com.elmevan.exsd.common.activity.base.BaseActivity;
import com.elmevan.exsd.common.dialog.LoadingDialog;
import com.elmevan.exsd.common.util.DeviceUtil;
import com.elmevan.exsd.common.util.RequestParams;
import com.elmevan.exsd.common.util.ToastUtil;
import com.elmevan.exsd.common.util.WeakHandler;
import com.elmevan.exsd.common.vo.BaseVo;
import com.elmevan.exsd.my.api.UserApi;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

/**
 * Desc: 在线反馈
 */

public class FeedbackActivity extends BaseActivity implements View.OnClickListener {
    private TextView leftView;
    private TextView titleView;
    private EditText contentInput;
    private TextView commitButton;
    private LoadingDialog loadingDialog;
    /**
     * Receives the submit reply; it is created with this activity as its owner.
     */
    private FeedbackHandler handler = new FeedbackHandler(this);

    /**
     * Sends the trimmed text under "content"; if put fails, the stack trace is printed and the
     * request goes out without it.
     */
    private RequestParams buildParams(String feedback) {
        RequestParams params = new RequestParams(this);
        try {
            params.put("content", feedback);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return params;
    }

    /**
     * A null body shows the generic server error, code "10000" clears the input, and any other
     * code shows the server's own message.
     */
    private void handleSubmitResponse(Message msg) {
        dismissLoading();
        BaseVo resp = (BaseVo) msg.obj;
        if (resp == null) {
            ToastUtil.show(this, R.string.str_server_error);
        } else if ("10000".equals(resp.getCode())) {
            contentInput.setText("");
        } else {
            ToastUtil.show(this, resp.getMsg());
        }
    }

    private void handleSubmitError() {
        dismissLoading();
        ToastUtil.show(this, R.string.str_server_error);
    }

    private void submitFeedback() {
        // Trimming first means a blank or whitespace-only entry is rejected before any request is
        // sent.
        String content = contentInput.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            ToastUtil.show(this, getString(R.string.str_content_cannot_is_empty));
            return;
        }
        if (!DeviceUtil.isNetworkAvailable(this)) {
            ToastUtil.show(this, R.string.str_internet_error);
            return;
        }

        Type type = new TypeToken<BaseVo>() {
        }.getType();
        // 225363 and 225364 are the success and error codes that FeedbackHandler switches on.
        UserApi.getInstance().submitFeedback(handler,buildParams(content),
                225363, 225364, type);
        showLoading();
    }

    /**
     * The dialog is created on first use and reused for later submits.
     */
    private void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
        loadingDialog.show();
    }

    /**
     * The null check covers a reply or error arriving when no dialog was ever created.
     */
    private void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        initData();
        initView();
    }

    public void initView() {
        titleView = findViewById(R.id.tv_title);
        titleView.setText(getString(R.string.str_feedback));
        leftView = findViewById(R.id.tv_left);
        leftView.setOnClickListener(this);
        contentInput = findViewById(R.id.tv_feed_back_content);
        contentInput.setHint(getString(R.string.str_feed_back_hint));
        commitButton = findViewById(R.id.feed_back_commit);
        commitButton.setOnClickListener(this);
    }

    public void initData() {

    }

    @Override
    public void onClick(View v) {
        // The back control closes the screen; the commit control submits the feedback.
        switch (v.getId()) {
            case R.id.tv_left:
                finish();
                break;
            case R.id.feed_back_commit:
                submitFeedback();
                break;
            default:
                break;
        }
    }

    private static class FeedbackHandler extends WeakHandler<FeedbackActivity> {
        public FeedbackHandler(FeedbackActivity owner) {
            super(owner);
        }

        @Override
        public void onMessage(FeedbackActivity owner, Message msg) {
            switch (msg.what) {
                case 225363:
                    owner.handleSubmitResponse(msg);
                    break;
                case 225364:
                    owner.handleSubmitError();
                    break;
                default:
                    break;
            }
        }
    }
}
