/*
 * Runs the login screen. The account field starts with the last phone used. The login button trims
 * both fields, checks them with LoginValidator and the network, then sends the phone and an md5 of
 * the password through UserApi while a loading dialog shows. UserApi answers through LoginHandler
 * with one of two message codes. onLoginResult stores the token, expiry and user info in
 * UserSession in a fixed order and opens MainActivity, while errors close the dialog and show a
 * toast. initData must run before initViews so the validator exists before any click.
 */
package com.elmevan.exsd.my.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.elmevan.exsd.R;
import com.elmevan.exsd.common.activity.MainActivity;
import com.elmevan.exsd.common.activity.base.BaseActivity;
import com.elmevan.exsd.common.dialog.LoadingDialog;
import com.elmevan.exsd.common.util.DeviceUtil;
import com.elmevan.exsd.common.util.Logger;
import com.elmevan.exsd.common.util.Md5Util;
import com.elmevan.exsd.common.util.RequestParams;
import com.elmevan.exsd.common.util.StringUtil;
import com.elmevan.exsd.common.util.ToastUtil;
import com.elmevan.exsd.common.util.UserSession;
import com.elmevan.exsd.common.util.WeakHandler;
import com.elmevan.exsd.common.vo.BaseVo;
import com.elmevan.exsd.my.activity.presenter.LoginValidator;
import com.elmevan.exsd.my.api.UserApi;
import com.elmevan.exsd.my.avatar.AvatarHelper;
import com.elmevan.exsd.my.vo.LoginVo;
import com.elmevan.exsd.my.vo.UserInfoVo;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

/**
 * 登录页面
 */
public class LoginActivity extends BaseActivity {

	private EditText accountInput;
	private EditText passwordInput;
	private LoadingDialog loadingDialog;
	private LoginValidator formValidator;
	/**
	 * The trimmed phone of the latest attempt, kept so that a successful result can add it to the
	 * phone history.
	 */
	private String phone;

	/**
	 * Created with the activity and handed to UserApi.login, which answers on it.
	 */
	private LoginHandler handler = new LoginHandler(this);

	private static class LoginHandler extends WeakHandler<LoginActivity> {

		public LoginHandler(LoginActivity reference) {
			super(reference);
		}

		@Override
		public void onMessage(LoginActivity reference, Message msg) {
			// The two cases are the success and error codes that submitLogin passes to
			// UserApi.login; any other message is ignored.
			switch (msg.what) {
			// 登录结果
			case 217089:
				reference.onLoginResult(msg);
				break;

			// 登录错误
			case 217090:
				reference.onLoginError();
				break;

			default:
				break;
			}
		}
	}

	/**
	 * 登录结果：保存令牌、到期时间与用户信息，进入主界面
	 */
	@SuppressWarnings("unchecked")
	private void onLoginResult(Message msg) {
		// Closed first so the dialog goes away on every outcome, including a null body or a
		// rejected login.
		hideLoading();

		// The cast matches the TypeToken type that submitLogin passes, so the body is a
		// BaseVo<LoginVo>; a null body counts as a server error.
		BaseVo<LoginVo> vo = (BaseVo<LoginVo>) msg.obj;
		if (vo == null) {
			ToastUtil.show(this, R.string.str_server_error);
		} else if ("10000".equals(vo.getCode())) {
			LoginVo login = vo.getData();
			UserSession session = UserSession.getInstance();
			session.setToken(this, login.getToken());
			// expiry is an absolute time in milliseconds, as isSessionValid compares it with now.
			session.setExpiry(this, login.getExpiry());
			UserInfoVo user = login.getData();
			if (user.getIsRealName() != null) {
				// isRealName is converted by AvatarHelper.post2StatusCode before the user is
				// stored.
				user.setIsRealName(AvatarHelper.post2StatusCode(user.getIsRealName()));
			}
			session.saveUserInfo(this, user);
			// markLoggedIn reads the userCode that saveUserInfo stored.
			session.markLoggedIn(this);
			session.addHistoryPhone(this, phone);
			startActivity(new Intent(this, MainActivity.class));
			// Finishing drops the login screen, so going back from the main screen does not return
			// to it.
			finish();
		} else {
			// Any other code shows the server's own message, so a wrong password keeps the user
			// here with that text.
			ToastUtil.show(this, vo.getMsg());
		}
	}

	private void onLoginError() {
		hideLoading();
		ToastUtil.show(this, R.string.str_server_error);
	}

	private void showLoading() {
		// Created on first use and reused for later attempts.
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
				case R.id.btn_login:
					submitLogin();
					break;

				// 注册：注册页的"去登录"会重新打开登录页
				case R.id.tv_register:
					startActivity(new Intent(LoginActivity.this, RegisterTypeActivity.class));
					finish();
					break;

				// 忘记密码：返回时回到登录页
				case R.id.tv_forget_pwd:
					startActivity(new Intent(LoginActivity.this, ForgotPwdActivity.class));
					break;

				default:
					break;
			}
		}
	};

	/**
	 * 组登录参数，密码以 md5 发送
	 */
	private RequestParams buildLoginParams(String mobile, String password) {
		RequestParams params = new RequestParams(this);
		// If building the entries throws, the exception is only logged and the params are returned
		// with whatever was put before it.
		try {
			params.put("phone", mobile);
			params.put("password", Md5Util.md5(password));
		} catch (Exception e) {
			Logger.debug("LoginActivity", e.toString());
		}
		return params;
	}

	/**
	 * 登录
	 */
	private void submitLogin() {
		phone = StringUtil.trimToString(accountInput.getText());
		String password = StringUtil.trimToString(passwordInput.getText());
		// The validator shows its own toast on rejection, so nothing more is done here.
		if (formValidator.validateLogin(phone, password)) {
			if (DeviceUtil.isNetworkAvailable(this)) {
				showLoading();
				// The type token keeps the generic type at run time so the answer is parsed as
				// BaseVo<LoginVo>.
				Type t = new TypeToken<BaseVo<LoginVo>>() {}.getType();
				UserApi.getInstance().login(handler, buildLoginParams(phone, password),
						217089, 217090, t);
			} else {
				ToastUtil.show(this, R.string.str_internet_error);
			}
		}
	}

	public void initViews() {
		accountInput = findViewById(R.id.et_account);
		// Prefills the account with the phone that the last successful login stored.
		accountInput.setText(UserSession.getInstance().getLastPhone(this));
		passwordInput = findViewById(R.id.et_password);

		Button loginButton = findViewById(R.id.btn_login);
		loginButton.setOnClickListener(clickListener);

		TextView registerView = findViewById(R.id.tv_register);
		registerView.setOnClickListener(clickListener);

		TextView forgetView = findViewById(R.id.tv_forget_pwd);
		forgetView.setOnClickListener(clickListener);
	}

	public void initData() {
		formValidator = new LoginValidator(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		// initData comes first so formValidator is set before any click listener can call
		// submitLogin.
		initData();
		initViews();
	}
}
