/*
 * Registers a new account for the friend whose UserInfoVo arrives in the "userInfoVo" intent
 * extra. The user requests an SMS code and then submits account, password and code. Both calls go
 * through ApiService or UserApi with the handler and a pair of what codes, and RegisterHandler
 * routes each reply to its result or error method. The register button is enabled only while
 * updateButtonState's checks pass. After a code is sent, a 120-second timer locks the send-code
 * view; a successful registration opens LoginActivity. initData must run before initViews because
 * the friend tip text uses userName.
 */
package com.elmevan.exsd.my.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elmevan.exsd.R;
import com.elmevan.exsd.common.activity.base.BaseActivity;
import com.elmevan.exsd.common.api.ApiService;
import com.elmevan.exsd.common.dialog.LoadingDialog;
import com.elmevan.exsd.common.util.DeviceUtil;
import com.elmevan.exsd.common.util.KeyboardWatcher;
import com.elmevan.exsd.common.util.Logger;
import com.elmevan.exsd.common.util.RequestParams;
import com.elmevan.exsd.common.util.StringUtil;
import com.elmevan.exsd.common.util.ToastUtil;
import com.elmevan.exsd.common.util.WeakHandler;
import com.elmevan.exsd.common.vo.BaseVo;
import com.elmevan.exsd.common.webview.activity.MyWebViewActivity;
import com.elmevan.exsd.my.activity.presenter.RegisterValidator;
import com.elmevan.exsd.my.api.UserApi;
import com.elmevan.exsd.my.vo.UserInfoVo;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

/**
 * 注册页面
 */
public class RegisterActivity extends BaseActivity {
	
	private ScrollView scrollView;
	private EditText accountInput;
	private EditText passwordInput;
	private EditText codeInput;
	private TextView sendCodeView;
	private Button registerButton;
	private LoadingDialog loadingDialog;
	
	private RegisterValidator formValidator;
	
	private ImageView agreeCheck;

	private UserInfoVo userInfo;
	private String userName;
	private int userId;
	
	private RegisterHandler handler = new RegisterHandler(this);
	
	/**
	 * The what values match the success/error pairs passed to sendPhoneCode (1, 2) and register
	 * (217091, 217092); any other value is ignored.
	 */
	private static class RegisterHandler extends WeakHandler<RegisterActivity> {

		public RegisterHandler(RegisterActivity reference) {
			super(reference);
		}

		@Override
		public void onMessage(RegisterActivity reference, Message msg) {
			switch (msg.what) {
			// 获取验证码
			case 1:
				reference.onSendCodeResult(msg);
				break;

			// 获取验证码错误
			case 2:
				reference.onSendCodeError();
				break;
				
			// 注册结果
			case 217091:
				reference.onRegisterResult(msg);
				break;
				
			// 注册错误
			case 217092:
				reference.onRegisterError();
				break;

			default:
				break;
			}
		}

	}
	
	/**
	 * 注册结果
	 * @param msg
	 */
	@SuppressWarnings("unchecked")
	private void onRegisterResult(Message msg) {
		hideLoading();
		
		// msg.obj is cast without a type check, so the reply must be a BaseVo; a null object falls
		// through to the server error toast.
		BaseVo<String> vo = (BaseVo<String>) msg.obj;
		if (vo != null) {
			// Only code "10000" counts as success; any other code shows the server's own message.
			if ("10000".equals(vo.getCode())) {
				goToLogin();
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
				// The countdown starts only after the server accepts the request, so a failed send
				// leaves the send-code view clickable.
				startCountDown();
			} else {
				ToastUtil.show(this, vo.getMsg());
			}
		} else {
			ToastUtil.show(this, R.string.str_server_error);
		}
	}
	
	private void showLoading() {
		// The dialog is created on first use and then reused for later requests.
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
				// 点击委托协议
				case R.id.tv_delegate:
					openDelegate();
					break;
					
				// Both the check image and its tip text toggle the same agreement state.
				case R.id.iv_agree_delegate:
				case R.id.tv_delegate_tips:
					toggleAgree();
					break;
					
				// 获取验证码
				case R.id.tv_code:
					requestSmsCode();
					break;
					
				// 注册
				case R.id.btn_register:
					submitRegister();
					break;

				default:
					break;
			}
		}
	};
	
	/**
	 * 组请求参数
	 * @param phone
	 * @return
	 */
	private RequestParams buildSmsParams(String phone) {
		RequestParams params = new RequestParams(this);
		// If a put throws, the error is only logged and the params are returned with whatever keys
		// were already set.
		try {
			params.put("phone", phone);
			params.put("codeType", "1");
			params.put("smsType", "1");
		} catch (Exception e) {
			Logger.debug("RegisterActivity", e.toString());
		}
		return params;
	}
	
	/**
	 * 组注册参数
	 * @param loginName
	 * @param password
	 * @param phoneCode
	 * @return
	 */
	private RequestParams buildRegisterParams(String loginName, String password, String phoneCode) {
		RequestParams params = new RequestParams(this);
		try {
			// userId is the friend's id read from the intent extra in initData.
			params.put("user_id", userId);
			params.put("login_name", loginName);
			params.put("password", password);
			params.put("phone_code", phoneCode);
		} catch (Exception e) {
			Logger.debug("RegisterActivity", e.toString());
		}
		return params;
	}
	
	/**
	 * 注册错误
	 */
	private void onRegisterError() {
		hideLoading();
		ToastUtil.show(this, R.string.str_server_error);
	}

	/**
	 * 验证码错误
	 */
	private void onSendCodeError() {
		hideLoading();
		ToastUtil.show(this, R.string.str_server_error);
	}
	
	private void goToLogin() {
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
		finish();
	}
	
	private TextWatcher textWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			updateButtonState();
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			
		}
	};
	
	/**
	 * 刷新按钮
	 */
	private void updateButtonState() {
		String account = StringUtil.trimToString(accountInput.getText());
		String password = StringUtil.trimToString(passwordInput.getText());
		String code = StringUtil.trimToString(codeInput.getText());
		// Example: an 11-character account, non-empty password and code, and a selected agreeCheck
		// enable the button; a 10-character account keeps it disabled whatever else is filled.
		registerButton.setEnabled(account.length() >= 11 && !TextUtils.isEmpty(password)
				 && !TextUtils.isEmpty(code)  &&  agreeCheck.isSelected());
	}
	
	/**
	 * 获取短信验证码
	 */
	private void requestSmsCode() {
		String account = StringUtil.trimToString(accountInput.getText());
		// When validateMobile returns false, this method shows nothing itself and sends no
		// request.
		if (formValidator.validateMobile(account)) {
			if (DeviceUtil.isNetworkAvailable(this)) {
				showLoading();
				
				// The raw BaseVo type is passed, so the reply is parsed without a type for its
				// data.
				Type t = new TypeToken<BaseVo>() {}.getType();
				ApiService.getInstance().sendPhoneCode(handler, buildSmsParams(account), 1, 2, t);
			} else {
				ToastUtil.show(this, R.string.str_internet_error);
			}
		}
	}
	
	/**
	 * 注册
	 */
	private void submitRegister() {
		String account = StringUtil.trimToString(accountInput.getText());
		String password = StringUtil.trimToString(passwordInput.getText());
		String code = StringUtil.trimToString(codeInput.getText());
		if (formValidator.validatePasswordAndCode(account, password, code)) {
			if (DeviceUtil.isNetworkAvailable(this)) {
				Type t = new TypeToken<BaseVo>() {}.getType();
				UserApi.getInstance().register(handler, buildRegisterParams(account, password, code), 
						217091, 217092, t);
				// Unlike requestSmsCode, the loading dialog is shown only after the request has
				// been handed off.
				showLoading();
			} else {
				ToastUtil.show(this, R.string.str_internet_error);
			}
		}
	}
	
	private void openDelegate() {
		Intent intent = new Intent(this, MyWebViewActivity.class);
		intent.putExtra("title", getString(R.string.str_register_delegate_t));
		intent.putExtra("url", "file:///android_asset/html/register_delegate.html");
		intent.putExtra("type", "register");
		startActivity(intent);
	}
	
	private void toggleAgree() {
		// agreeCheck's selected state is the only record of agreement, and updateButtonState reads
		// it right after the flip.
		agreeCheck.setSelected(!agreeCheck.isSelected());
		updateButtonState();
	}
	
	private RegisterCodeTimer codeTimer;
	
	/**
	 * 发送验证码的计时器
	 */
	private class RegisterCodeTimer extends CountDownTimer {

		public RegisterCodeTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}
		
		@Override
		public void onFinish() {
			sendCodeView.setEnabled(true);
			sendCodeView.setText(getString(R.string.str_resend));
		}
		
		@Override
		public void onTick(long millisUntilFinished) {
			// The long is cast to int before dividing; a 120000 ms start fits, and 119400 ms left
			// gives 119.
			int count = (int) millisUntilFinished / 1000;
			// A tick with under one second left skips the update, so the last number stays until
			// onFinish shows str_resend.
			if (count > 0) {
				sendCodeView.setText(String.format(getString(R.string.str_send_phone_code_during), count));
			}
		}
	};
	
	/**
	 * 启动定时器
	 */
	private void startCountDown() {
		// Cancelling first keeps a single timer running when a code is requested again.
		cancelCountDown();
		
		codeTimer = new RegisterCodeTimer(120000, 1000);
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
		// Cancelling stops onTick and onFinish from touching sendCodeView after the page is
		// destroyed.
		cancelCountDown();
	}
	
	public void initViews() {
		// 滚动视图
		scrollView = findViewById(R.id.scrollView);
		
		// 电话输入框
		accountInput = findViewById(R.id.et_account);
		// 密码输入框
		passwordInput = findViewById(R.id.et_password);
		// 验证码输入框
		codeInput = findViewById(R.id.et_code);
		
		// All three fields share one watcher, so any edit rechecks the register button.
		accountInput.addTextChangedListener(textWatcher);
		passwordInput.addTextChangedListener(textWatcher);
		codeInput.addTextChangedListener(textWatcher);
		
		// 发送验证码按钮
		sendCodeView = findViewById(R.id.tv_code);
		sendCodeView.setOnClickListener(clickListener);
		
		// 注册按钮
		registerButton = findViewById(R.id.btn_register);
		registerButton.setOnClickListener(clickListener);
		
		// 委托协议
		TextView delegate = findViewById(R.id.tv_delegate);
		delegate.setOnClickListener(clickListener);
		
		// 是否同意
		agreeCheck = findViewById(R.id.iv_agree_delegate);
		agreeCheck.setOnClickListener(clickListener);
		
		TextView agreeTips = findViewById(R.id.tv_delegate_tips);
		agreeTips.setOnClickListener(clickListener);
		
		// 朋友说明
		TextView friendTips = findViewById(R.id.tv_friend_tips);
		// userName is wrapped in a colored font tag plus a line break, inserted into
		// str_friend_tips, and the result is parsed by Html.fromHtml.
		friendTips.setText(Html.fromHtml(String.format(getString(R.string.str_friend_tips), "<font color=\"#ffa132\">" + userName + "</font><br />")));
	}

	public void initData() {
		formValidator = new RegisterValidator(this);
		
		// userInfo is used immediately, so the extra must be present; its id feeds the register
		// params and its name feeds the tip text.
		userInfo = (UserInfoVo) getIntent().getSerializableExtra("userInfoVo");
		userId = userInfo.getId();
		userName = userInfo.getUserName();
		// An empty user name falls back to the phone number.
		if (TextUtils.isEmpty(userName)) {
			userName = userInfo.getPhone();
		}
		
		KeyboardWatcher watcher = new KeyboardWatcher(this);
		watcher.setListener(new KeyboardWatcher.KeyboardListener() {
			
			@Override
			public void onKeyboardChanged(boolean open, int keyboardHeight) {
				if (open) {
					// 键盘弹出时，若焦点输入框离键盘太近则向上滚动
					View focusedView = getWindow().getDecorView().findFocus();
					int[] location = new int[2];
					focusedView.getLocationOnScreen(location);
					// distance is the gap from the focused view's top to the keyboard's top:
					// screen 1920, keyboard 800 and view top 900 give 220.
					final int distance = DeviceUtil.getScreenHeight(RegisterActivity.this) - keyboardHeight - location[1];
					
					if (distance < DeviceUtil.dp2px(RegisterActivity.this, 250)) {
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								// Scrolling by the shortfall restores the 250 dp gap: with the
								// numbers above and dp2px(250) returning 750, the scroll grows by
								// 530.
								scrollView.scrollTo(0, scrollView.getScrollY() + DeviceUtil.dp2px(RegisterActivity.this, 250) - distance);
							}
						});
					}
				}
			}
		});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		initData();
		initViews();
	}
	
}
