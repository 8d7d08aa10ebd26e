/*
 * Loads one announcement by the id taken from the launching intent and shows its title, formatted
 * push time and HTML body in a WebView. onCreate reads the id, initViews binds the views and the
 * retry action, then initData shows a loading dialog and sends the request. DetailHandler passes
 * the reply to onDetailLoaded or onDetailFailed. Both close the dialog, then show either the
 * content or a status view.
 */
package com.elmevan.exsd.message.activity;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elmevan.exsd.R;
import com.elmevan.exsd.common.activity.base.BaseActivity;
import com.elmevan.exsd.common.dialog.LoadingDialog;
import com.elmevan.exsd.common.util.DateUtil;
import com.elmevan.exsd.common.util.DeviceUtil;
import com.elmevan.exsd.common.util.HtmlUtil;
import com.elmevan.exsd.common.util.Logger;
import com.elmevan.exsd.common.util.RequestParams;
import com.elmevan.exsd.common.util.StringUtil;
import com.elmevan.exsd.common.util.WeakHandler;
import com.elmevan.exsd.common.view.LoadDataView;
import com.elmevan.exsd.common.vo.BaseVo;
import com.elmevan.exsd.message.api.MessageApi;
import com.elmevan.exsd.message.vo.MessageVo;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

/**
 * 消息--公告详情
 */

public class NoticeDetailActivity extends BaseActivity implements View.OnClickListener{

    private TextView titleView;
    private LoadDataView loadView;// 加载视图
    private LinearLayout contentLayout;// 页面内容
    private ScrollView scrollView;

    private TextView detailTitle;// 公告详情标题
    private TextView publishTime;// 公告发布时间
    private WebView contentWeb;// 公告内容

    /**
     * Read in onCreate with a default of 0 when the extra is missing. That value is still sent as
     * the id.
     */
    private int noticeId;// 公告id
    /**
     * Created on the first showLoading call and reused after that. hideLoading does nothing while
     * it is null.
     */
    private LoadingDialog loadingDialog;// 加载框

    private MessageVo message;
    private DetailHandler handler = new DetailHandler(this);


    private static class DetailHandler extends WeakHandler<NoticeDetailActivity> {
        public DetailHandler(NoticeDetailActivity owner) {
            super(owner);
        }

        @Override
        public void onMessage(NoticeDetailActivity owner, Message msg) {
            switch (msg.what) {
                // These codes must match the pair given to getMessage in loadDetail.
                case 225333: {
                    owner.onDetailLoaded(msg);
                    break;
                }
                case 225334: {
                    owner.onDetailFailed();
                    break;
                }
            }
        }
    }

    /**
     * 详情加载成功
     *
     * @param msg 返回结果
     */
    private void onDetailLoaded(Message msg) {
        hideLoading();
        // The scroll view is made visible before the reply is checked, so it is shown on both the
        // success and failure paths.
        scrollView.setVisibility(View.VISIBLE);
        BaseVo baseVo = (BaseVo) msg.obj;
        if (baseVo == null) {
            loadView.showLoadFailed();
        } else {
            if ("10000".equals(baseVo.getCode())) {
                // The cast relies on the BaseVo<MessageVo> type token in loadDetail. A null
                // payload with a success code shows the no-data view.
                message = (MessageVo) baseVo.getData();
                if (message == null) {
                    loadView.showNoData();
                } else {
                    showMessage(message);
                }
            } else {
                loadView.showLoadFailed();
            }
        }
    }

    /**
     * 显示公告详情
     *
     * @param message 公告
     */
    private void showMessage(MessageVo message){
        detailTitle.setText(message.getMessageTitle());
        // The push time is parsed with StringUtil.toLong and then formatted with the given pattern.
        publishTime.setText(DateUtil.formatUnixTime(StringUtil.toLong(message.getPushTime()), "yyyy-MM-dd HH:mm"));
        String html = HtmlUtil.wrapHtml(message.getMessageContent());
        HtmlUtil.configureWebView(contentWeb);
        // With a null base URL, WebView uses about:blank as the page base, so the body HTML is
        // shown as given by wrapHtml.
        contentWeb.loadDataWithBaseURL(null, html, "text/html", "utf_8", null);
    }

    /**
     * 加载失败
     */
    private void onDetailFailed() {
        hideLoading();
        loadView.showLoadFailed();
    }

    /**
     * 获取详情
     */
    private void loadDetail() {
        if (DeviceUtil.isNetworkAvailable(this)) {
            Type type = new TypeToken<BaseVo<MessageVo>>() {
            }.getType();
            MessageApi.getInstance().getMessage(handler, buildDetailParams(), 225333,  225334, type);
        } else {
            loadView.showNoNetwork();
        }
    }

    /**
     * @return 构造请求参数
     */
    private RequestParams buildDetailParams() {
        RequestParams params = new RequestParams(this);
        try {
            params.put("id", noticeId);
            // The type value is fixed at "2" for every detail request from this screen.
            params.put("type", "2");
        } catch (Exception e) {
            Logger.debug("NoticeDetailActivity", e.toString());
        }

        return params;
    }

    /**
     * 显示加载框
     */
    private void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(NoticeDetailActivity.this);
        }
        loadingDialog.show();
    }

    /**
     * 隐藏加载框
     */
    private void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    /**
     * 重新加载数据
     */
    private void retryLoad() {
        // A retry hides the status view and requests again without showing the loading dialog.
        loadView.setVisibility(View.GONE);
        loadDetail();
    }

    @Override
    public void initViews() {
        loadView = findViewById(R.id.fly_status);// 加载视图
        contentLayout = findViewById(R.id.lly_show_data);
        titleView = findViewById(R.id.tv_title);
        titleView.setText(getString(R.string.str_notice_detail));
        scrollView = findViewById(R.id.notice_detail_scroll_view);

        // 失败后重新加载
        loadView.setLoadingView(scrollView, new LoadDataView.RetryListener() {
            @Override
            public void onRetry() {
                retryLoad();
            }
        });
        TextView backTv = findViewById(R.id.tv_left);
        backTv.setOnClickListener(this);

        detailTitle = findViewById(R.id.tv_detail_title);
        publishTime = findViewById(R.id.tv_detail_publish_time);
        contentWeb = findViewById(R.id.web_detail_content);
    }

    @Override
    public void initData() {
        showLoading();
        loadDetail();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_left: {
                finish();
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice_detail);
        // A missing extra leaves the id at 0.
        noticeId = getIntent().getIntExtra("noticeId",0);
        // 先初始化视图，离线时 loadDetail 会用到 loadView
        initViews();
        initData();
    }
}
