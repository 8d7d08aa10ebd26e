/*
 * Shows the result of the user's real-name audit, which is fetched once when the page is created.
 * A reply routed through the handler leads to one of two states. One is a failure state showing
 * the reviewer's opinion and a resubmit button. The other is a reviewing state with the button
 * hidden. The resubmit button opens the business or the personal verification form, depending on a
 * stored mode flag, and closes this page.
 */
package com.elmevan.exsd.my.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmevan.exsd.R;
import com.elmevan.exsd.business.activity.BusinessAuthActivity;
import com.elmevan.exsd.common.activity.base.BaseActivity;
import com.elmevan.exsd.common.api.ApiService;
import com.elmevan.exsd.common.dialog.LoadingDialog;
import com.elmevan.exsd.common.util.DeviceUtil;
import com.elmevan.exsd.common.util.PrefsUtil;
import com.elmevan.exsd.common.util.RequestParams;
import com.elmevan.exsd.common.util.StringUtil;
import com.elmevan.exsd.common.util.ToastUtil;
import com.elmevan.exsd.common.util.WeakHandler;
import com.elmevan.exsd.common.vo.BaseVo;
import com.elmevan.exsd.common.vo.RealNameAuditVo;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class UserAuthStatusActivity extends BaseActivity {

	/**
	 * Dispatches reply messages 7 and 8, the codes passed with checkRealName in loadAudit.
	 */
	private UserAuthStatusHandler handler = new UserAuthStatusHandler(this);
	private LoadingDialog loadingDialog;
	private RealNameAuditVo realNameAudit;
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.tv_left:
					closePage();
					break;
				case R.id.tv_next:
					goNext();
					break;
				default:
					break;
			}
		}
	};

	private ImageView statusIcon;
	private TextView statusTitle, statusDesc, actionButton;

	private static class UserAuthStatusHandler extends WeakHandler<UserAuthStatusActivity> {

		public UserAuthStatusHandler(UserAuthStatusActivity target) {
			super(target);
		}

		@Override
		public void onMessage(UserAuthStatusActivity theActivity, Message msg) {
			switch (msg.what) {

				case 7:
					theActivity.onAuditResult(msg);
					break;
				case 8:
					theActivity.onRequestError();
					break;
			}
		}
	}

	/**
	 * 处理获取审核结果
	 */
	@SuppressWarnings("unchecked")
	private void onAuditResult(Message msg) {
		hideLoading();
		// Code "10000" is success and updates the status view. Other codes show the server
		// message, and a null reply shows a generic error.
		BaseVo<RealNameAuditVo> response = (BaseVo<RealNameAuditVo>) msg.obj;
		if (response == null) {
			ToastUtil.show(this, R.string.str_server_error);
		} else {
			if ("10000".equals(response.getCode())) {
				realNameAudit = response.getData();
				showAuditStatus();
			} else {
				ToastUtil.show(this, response.getMsg());
			}
		}
	}

	/**
	 * 显示加载
	 */
	private void showLoading() {
		// Created lazily once, then reused for each request.
		if (loadingDialog == null) {
			loadingDialog = new LoadingDialog(this);
		}

		loadingDialog.show();
	}

	/**
	 * 关闭加载
	 */
	private void hideLoading() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
	}

	/**
	 * 关闭页面
	 */
	private void closePage() {
		finish();
	}

	/**
	 * 跳转重新提交认证(商家模式为商家认证)
	 */
	private void goNext() {
		// The isBusinessMode preference chooses which form opens. This page is finished either
		// way, so it is not left under the new form.
		if (PrefsUtil.getBoolean(this, "isBusinessMode")) {
			startActivity(new Intent(this, BusinessAuthActivity.class));
		} else {
			startActivity(new Intent(this, UserAuthActivity.class));
		}

		finish();
	}

	/**
	 * 显示审核结果
	 */
	private void showAuditStatus() {
		// Status 0 shows the failure icon, the audit opinion and the resubmit button. Any other
		// value shows the reviewing text and hides the button, so resubmission is offered only
		// after a failed review.
		actionButton.setVisibility(View.VISIBLE);
		// 状态为0表示审核未通过
		if (StringUtil.toInt(realNameAudit.getStatus()) == 0) {
			statusIcon.setImageResource(R.mipmap.common_icon_failure);
			statusTitle.setText(getString(R.string.str_auth_review_failed));
			statusDesc.setText(realNameAudit.getOpinion());
			actionButton.setVisibility(View.VISIBLE);
		} else {
			statusIcon.setImageResource(R.mipmap.common_icon_reviewing);
			statusTitle.setText(getString(R.string.str_business_reviewing));
			statusDesc.setText(getString(R.string.str_auth_review_reviewing_tips));
			actionButton.setVisibility(View.GONE);
		}
	}

	/**
	 * 获取审核结果
	 */
	private void loadAudit() {
		if (DeviceUtil.isNetworkAvailable(this)) {
			Type type = new TypeToken<BaseVo<RealNameAuditVo>>() {
			}.getType();
			ApiService.getInstance().checkRealName(handler,
					buildAuditParams(),
					7,
					8,
					type);
			// Whichever of onAuditResult or onRequestError handles the reply closes the loading
			// dialog.
			showLoading();
		} else {
			ToastUtil.show(this, R.string.str_internet_error);
		}
	}

	/**
	 * 创建获取审核结果请求参数
	 */
	private RequestParams buildAuditParams() {
		return new RequestParams(this);
	}


	/**
	 * 处理获取审核结果失败
	 */
	private void onRequestError() {
		hideLoading();
		ToastUtil.show(this, R.string.str_server_error);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_auth_status);
		initData();
		initViews();
	}

	@Override
	public void initViews() {
		TextView titleLabel = findViewById(R.id.tv_title);
		titleLabel.setText(getString(R.string.str_real_name_auth));
		findViewById(R.id.tv_left).setOnClickListener(clickListener);
		statusIcon = findViewById(R.id.iv_status);
		statusTitle = findViewById(R.id.tv_status);
		statusDesc = findViewById(R.id.tv_status_desc);
		actionButton = findViewById(R.id.tv_next);
		// The button stays hidden until an audit reply decides whether resubmission is allowed.
		actionButton.setVisibility(View.GONE);
		actionButton.setOnClickListener(clickListener);
		// Fetching starts only after all status views are bound, since showAuditStatus writes to
		// them.
		loadAudit();
	}

	@Override
	public void initData() {
	}
}
