/*
 * Sets a secondary password after SMS verification of the phone stored in preferences under
 * "phone". sendCode requests a code through ApiService with what codes 1 and 2. submit validates
 * the password, confirmation and code before calling UserApi.setSecondaryPassword with 225299 and
 * 225300. SecondaryPwdHandler routes each reply to its result or error method. A successful send
 * starts a 120-second timer that disables the send-code view, and a successful set opens
 * SettingActivity and closes this page.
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
import com.elmevan.exsd.my.api.UserApi;
import com.elmevan.exsd.my.activity.presenter.SecurityFormValidator;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

/**
 * 设置密码界面
 */
public class SecondaryPwdActivity extends BaseActivity {

	private EditText passwordInput;
	private EditText confirmInput;
	private EditText codeInput;
	private TextView sendCodeView;
	private TextView nextView;
	
	private LoadingDialog loadingDialog;
	
	private SecurityFormValidator validator;
	
	private SecondaryPwdHandler handler = new SecondaryPwdHandler(this);
	
	private static class SecondaryPwdHandler extends WeakHandler<SecondaryPwdActivity> {

		public SecondaryPwdHandler(SecondaryPwdActivity reference) {
			super(reference);
		}

		@Override
		public void onMessage(SecondaryPwdActivity reference, Message msg) {
			// The what values mirror the pairs passed in sendCode and submit; anything else is
			// ignored.
			switch (msg.what) {
				// 获取验证码
				case 1:
					reference.onSendCodeResult(msg);
					break;
	
				// 获取验证码错误
				case 2:
					reference.onSendCodeError();
					break;
					
				// 设置密码结果
				case 225299:
					reference.onSetPwdResult(msg);
					break;
					
				// 设置密码错误
				case 225300:
					reference.onSetPwdError();
					break;
	
				default:
					break;
			}
		}

	}
	
	/**
	 * 组发送短信请求参数
	 * @param phone
	 * @return
	 */
	private RequestParams buildCodeParams(String phone) {
		RequestParams params = new RequestParams(this);
		try {
			params.put("phone", phone);
			// codeType is "5" here, against "1" in RegisterActivity's code request, with the same
			// smsType.
			params.put("codeType", "5");
			params.put("smsType", "1");
		} catch (Exception e) {
			Logger.debug("SecondaryPwdActivity", e.toString());
		}
		return params;
	}
	
	/**
	 * 组设置密码请求参数
	 * @param newPwd
	 * @param phoneCode
	 * @return
	 */
	private RequestParams buildSetParams(String newPwd, String phoneCode) {
		RequestParams params = new RequestParams(this);
		try {
			// Only the new password and code are sent; the confirmation is used solely by the
			// validator.
			params.put("password", newPwd);
			params.put("phoneCode", phoneCode);
		} catch (Exception e) {
			Logger.debug("SecondaryPwdActivity", e.toString());
		}
		return params;
	}
	
	/**
	 * 设置密码结果
	 * @param msg
	 */
	@SuppressWarnings("unchecked")
	private void onSetPwdResult(Message msg) {
		hideLoading();
		
		// Code "10000" opens SettingActivity and finishes this page; other codes show the server's
		// message and keep the entered fields.
		BaseVo<String> vo = (BaseVo<String>) msg.obj;
		if (vo != null) {
			if ("10000".equals(vo.getCode())) {
				Intent intent = new Intent(this, SettingActivity.class);
				startActivity(intent);
				finish();
			} else {
				ToastUtil.show(this, vo.getMsg());
			}
		} else {
			ToastUtil.show(this, R.string.str_server_error);
		}
	}
	
	/**
	 * 验证码结果
	 */
	@SuppressWarnings("unchecked")
	private void onSendCodeResult(Message msg) {
		hideLoading();
		
		BaseVo<String> vo = (BaseVo<String>) msg.obj;
		if (vo != null) {
			if ("10000".equals(vo.getCode())) {
				// The timer starts only after the server accepts the send, so a rejected send
				// leaves the view clickable.
				startCountDown();
			} else {
				ToastUtil.show(this, vo.getMsg());
			}
		} else {
			ToastUtil.show(this, R.string.str_server_error);
		}
	}
	
	private void showLoading() {
		// The loading dialog is created lazily and reused across both requests.
		if (loadingDialog == null) {
			loadingDialog = new LoadingDialog(this);
		}
		loadingDialog.show();
	}
	
	private void hideLoading() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
	}
	
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.tv_next:
					submit();
					break;
					
				case R.id.tv_left:
					closePage();
					break;
					
				case R.id.tv_code:
					sendCode();
					break;

				default:
					break;
			}
		}
	};
	
	private void closePage() {
		finish();
	}
	
	/**
	 * 设置密码
	 */
	private void submit() {
		String password = StringUtil.trimToString(passwordInput.getText());
		String confirm = StringUtil.trimToString(confirmInput.getText());
		String code = StringUtil.trimToString(codeInput.getText());
		// On false, nothing is sent and this method shows no message itself.
		if (validator.validateSecondaryPassword(password, confirm, code)){
			if (DeviceUtil.isNetworkAvailable(this)) {
				Type t = new TypeToken<BaseVo>() {}.getType();
				UserApi.getInstance().setSecondaryPassword(handler, buildSetParams(password, code), 
						225299, 225300, t);
				// Loading is shown after the request is handed off, the reverse of the order in
				// sendCode.
				showLoading();
			} else {
				ToastUtil.show(this, R.string.str_internet_error);
			}
		}
	}
	
	/**
	 * 设置密码错误
	 */
	private void onSetPwdError() {
		hideLoading();
		ToastUtil.show(this, R.string.str_server_error);
	}
	
	/**
	 * 发送验证码
	 */
	private void sendCode() {
		// The phone is not typed on this page; it is read from PrefsUtil, trimmed and sent without
		// a local format check.
		String phone = StringUtil.trimToString(PrefsUtil.getString(this, "phone"));
		if (DeviceUtil.isNetworkAvailable(this)) {
			showLoading();
			
			Type t = new TypeToken<BaseVo>() {}.getType();
			ApiService.getInstance().sendPhoneCode(handler, buildCodeParams(phone), 1, 2, t);
		} else {
			ToastUtil.show(this, R.string.str_internet_error);
		}
	}
	
	/**
	 * 验证码错误
	 */
	private void onSendCodeError() {
		hideLoading();
		ToastUtil.show(this, R.string.str_server_error);
	}
	
	private PwdCodeTimer codeTimer;
	
	/**
	 * 发送验证码的计时器
	 */
	private class PwdCodeTimer extends CountDownTimer {

		public PwdCodeTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}
		
		@Override
		public void onFinish() {
			sendCodeView.setEnabled(true);
			sendCodeView.setText(getString(R.string.str_resend));
		}
		
		@Override
		public void onTick(long millisUntilFinished) {
			// 65200 ms left shows 65; the int cast applies before the division, and the 120000 ms
			// start fits in an int.
			int count = (int) millisUntilFinished / 1000;
			// Under one second left skips the update until onFinish shows str_resend and
			// re-enables the view.
			if (count > 0) {
				sendCodeView.setText(String.format(getString(R.string.str_send_phone_code_during), count));
			}
		}
	};
	
	/**
	 * 启动定时器
	 */
	private void startCountDown() {
		// Replacing any running timer keeps a single countdown driving sendCodeView.
		cancelCountDown();
		
		codeTimer = new PwdCodeTimer(120000, 1000);
		codeTimer.start();
		
		sendCodeView.setEnabled(false);
	}
	
	/**
	 * 取消定时器
	 */
	private void cancelCountDown() {
		if (codeTimer != null) {
			codeTimer.cancel();
			codeTimer = null;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops timer callbacks from updating sendCodeView after the page is destroyed.
		cancelCountDown();
	}
	
	public void initViews() {
		TextView title = findViewById(R.id.tv_title);
		title.setText(getString(R.string.str_set_secondary_password));
		
		TextView closeButton = findViewById(R.id.tv_left);
		closeButton.setOnClickListener(clickListener);
		
		// 密码输入框
		passwordInput = findViewById(R.id.et_secondary_password);
		// 确认密码输入框
		confirmInput = findViewById(R.id.et_secondary_password_again);
		// 验证码
		codeInput = findViewById(R.id.et_code);
		// 获取验证码按钮
		sendCodeView = findViewById(R.id.tv_code);
		sendCodeView.setOnClickListener(clickListener);
		// 下一步按钮
		nextView = findViewById(R.id.tv_next);
		nextView.setOnClickListener(clickListener);
	}

	public void initData() {
		validator = new SecurityFormValidator(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_secondary_pwd);
		// Views are bound before the validator exists; this order works because the validator is
		// used only from click handling.
		initViews();
		initData();
	}
	
}
