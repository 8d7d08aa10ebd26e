/*
 * Starts registration: the user types a friend's numeric id, or opens the scanner, and the id is
 * looked up on the server. On success, RegisterActivity opens with the friend's UserInfoVo.
 * queryFriend checks the id and sends the lookup through ApiService with what codes 225281 and
 * 225282, which RegisterTypeHandler routes to onQueryResult or onQueryError. A rejected id shows a
 * reusable error dialog. The page also links to LoginActivity and ScanActivity.
 */
package com.elmevan.exsd.my.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elmevan.exsd.R;
import com.elmevan.exsd.common.activity.base.BaseActivity;
import com.elmevan.exsd.common.api.ApiService;
import com.elmevan.exsd.common.dialog.ConfirmDialog;
import com.elmevan.exsd.common.dialog.LoadingDialog;
import com.elmevan.exsd.common.scan.ScanActivity;
import com.elmevan.exsd.common.util.DeviceUtil;
import com.elmevan.exsd.common.util.KeyboardWatcher;
import com.elmevan.exsd.common.util.Logger;
import com.elmevan.exsd.common.util.RequestParams;
import com.elmevan.exsd.common.util.StringUtil;
import com.elmevan.exsd.common.util.ToastUtil;
import com.elmevan.exsd.common.util.UserSession;
import com.elmevan.exsd.common.util.WeakHandler;
import com.elmevan.exsd.common.vo.BaseVo;
import com.elmevan.exsd.my.vo.UserInfoVo;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

/**
 * 注册说明页面
 */
public class RegisterTypeActivity extends BaseActivity {
	
	private LoadingDialog loadingDialog;
	
	private ScrollView scrollView;
	private EditText idInput;
	
	private ConfirmDialog errorDialog;
	
	private RegisterTypeHandler handler = new RegisterTypeHandler(this);
	
	private static class RegisterTypeHandler extends WeakHandler<RegisterTypeActivity> {

		public RegisterTypeHandler(RegisterTypeActivity reference) {
			super(reference);
		}

		@Override
		public void onMessage(RegisterTypeActivity reference, Message msg) {
			switch (msg.what) {
			
			// 检查好友ID结果
			case 225281:
				reference.onQueryResult(msg);
				break;
				
			// 检查好友ID错误
			case 225282:
				reference.onQueryError();
				break;
				
			default:
				break;
			}
		}
		
	}
	
	/**
	 * 查询朋友信息
	 */
	@SuppressWarnings("unchecked")
	private void onQueryResult(Message msg) {
		hideLoading();
		
		// The cast assumes the reply was parsed as BaseVo<UserInfoVo>, as requested in
		// queryFriend.
		BaseVo<UserInfoVo> vo = (BaseVo<UserInfoVo>) msg.obj;
		if (vo != null) {
			if ("10000".equals(vo.getCode())) {
				UserInfoVo user = vo.getData();
				goToRegister(user);
			} else {
				// A non-success code shows the id error dialog rather than the server's message.
				showIdErrorDialog();
			}
		} else {
			ToastUtil.show(this, R.string.str_server_error);
		}
	}
	
	/**
	 * 跳转到注册页面
	 * @param vo
	 */
	private void goToRegister(UserInfoVo vo) {
		Intent intent = new Intent(this, RegisterActivity.class);
		// The "userInfoVo" key must match what RegisterActivity.initData reads; this page is not
		// finished, so back returns here.
		intent.putExtra("userInfoVo", vo);
		startActivity(intent);
	}
	
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.tv_go_login:
					goToLogin();
					break;
					
				case R.id.lly_scan:
					openScanner();
					break;
					
				case R.id.tv_register:
					queryFriend();
					break;

				default:
					break;
			}
		}

	};
	
	/**
	 * 组请求参数，查询朋友信息
	 * @param userId
	 * @return
	 */
	private RequestParams buildUserCodeParams(int userId) {
		RequestParams params = new RequestParams(this);
		try {
			// The numeric id is turned into a user code by UserSession.formatCode; if that throws,
			// the params are returned without userCode.
			params.put("userCode", UserSession.getInstance().formatCode(userId));
		} catch (Exception e) {
			Logger.debug("RegisterTypeActivity", e.toString());
		}
		return params;
	}
	
	/**
	 * 查询朋友信息错误
	 */
	private void onQueryError() {
		hideLoading();
		ToastUtil.show(this, R.string.str_server_error);
	}
	
	private void showLoading() {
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
	
	private void goToLogin() {
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
		finish();
	}
	
	private void openScanner() {
		Intent intent = new Intent(this, ScanActivity.class);
		startActivity(intent);
	}
	
	/**
	 * 查询朋友信息
	 */
	private void queryFriend() {
		int userId = StringUtil.toInt(idInput.getText());
		// Only a positive parsed id is sent; zero or a negative value shows str_input_friend_id
		// instead.
		if (userId > 0) {
			if (DeviceUtil.isNetworkAvailable(this)) {
				showLoading();
				
				// Giving BaseVo<UserInfoVo> makes the reply's data parse as UserInfoVo, which
				// onQueryResult hands to RegisterActivity.
				Type t = new TypeToken<BaseVo<UserInfoVo>>() {}.getType();
				ApiService.getInstance().getPersonalBase(handler, buildUserCodeParams(userId), 
						225281, 225282, t);
			} else {
				ToastUtil.show(this, R.string.str_internet_error);
			}
		} else {
			ToastUtil.show(this, R.string.str_input_friend_id);
		}
	}
	
	public void initViews() {
		scrollView = findViewById(R.id.scrollView);
		
		idInput = findViewById(R.id.et_id);
		
		TextView goLoginButton = findViewById(R.id.tv_go_login);
		goLoginButton.setOnClickListener(clickListener);
		
		LinearLayout scanButton = findViewById(R.id.lly_scan);
		scanButton.setOnClickListener(clickListener);
		
		TextView nextButton = findViewById(R.id.tv_register);
		nextButton.setOnClickListener(clickListener);
	}

	public void initData() {
		KeyboardWatcher watcher = new KeyboardWatcher(this);
		watcher.setListener(new KeyboardWatcher.KeyboardListener() {
			
			@Override
			public void onKeyboardChanged(boolean open, int keyboardHeight) {
				if (open) {
					// 键盘弹出时，若焦点输入框离键盘太近则向上滚动
					View focusedView = getWindow().getDecorView().findFocus();
					int[] location = new int[2];
					focusedView.getLocationOnScreen(location);
					final int distance = DeviceUtil.getScreenHeight(RegisterTypeActivity.this) - keyboardHeight - location[1];
					
					// This is the registration page's keyboard check with a 150 dp margin: at
					// distance 100 and dp2px(150) returning 450, the view scrolls 350 further.
					if (distance < DeviceUtil.dp2px(RegisterTypeActivity.this, 150)) {
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								scrollView.scrollTo(0, scrollView.getScrollY() + DeviceUtil.dp2px(RegisterTypeActivity.this, 150) - distance);
							}
						});
					}
				}
			}
		});
	}
	
	public void showIdErrorDialog() {
		// The dialog and its listener are built once and reused; both listener callbacks only
		// dismiss it.
		if (errorDialog == null) {
			errorDialog = new ConfirmDialog(this, getString(R.string.str_tip), getString(R.string.str_id_error_tips));
			errorDialog.setHideCancel(true);
			errorDialog.setConfirmText(getString(R.string.str_know));
			errorDialog.setListener(new ConfirmDialog.ConfirmListener() {
				
				@Override
				public void onConfirm() {
					errorDialog.dismiss();
				}
				
				@Override
				public void onCancel() {
					errorDialog.dismiss();
				}
			});
		}
		// A dialog still showing from an earlier failure is dismissed and shown again.
		if (errorDialog.isShowing()) {
			errorDialog.dismiss();
		}
		errorDialog.show();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_type);
		// initData only registers the keyboard listener, whose callback reads scrollView later, so
		// it can run before initViews.
		initData();
		initViews();
	}
	
}
