/*
 * Shows a splash screen and after a short delay routes to the guide, the main tabs or login. The
 * choice depends on the version code that GuideActivity stores and on the user session.
 */
package com.elmevan.exsd.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;

import com.elmevan.exsd.R;
import com.elmevan.exsd.common.activity.base.BaseActivity;
import com.elmevan.exsd.common.util.DeviceUtil;
import com.elmevan.exsd.common.util.PrefsUtil;
import com.elmevan.exsd.common.util.UserSession;
import com.elmevan.exsd.my.activity.LoginActivity;

public class WelcomeActivity extends BaseActivity {

	@Override
	protected void onCreate(@Nullable Bundle savedInstance) {
		super.onCreate(savedInstance);

		setContentView(R.layout.activity_welcome);

		// 延时跳转界面
		navigateAfterDelay();

		// 初始化操作
		init();
	}

	public void init() {
	}

	public void navigateAfterDelay() {

		Handler handler = new Handler();
		Runnable runnable = new Runnable() {

			@Override
			public void run() {

				// A stored version that differs from the installed version code leads to the
				// guide. Otherwise a valid session opens the tabs and anything else opens login.
				// Every branch finishes this activity, so Back does not return to the splash.
				if(PrefsUtil.getInt(WelcomeActivity.this, "version") != DeviceUtil.getVersionCode()){
					//首次启动或版本变化，跳转到介绍界面
					Intent intent = new Intent(WelcomeActivity.this, GuideActivity.class);
					startActivity(intent);
					finish();
				}else{
					//非首次启动，跳转到首页或登录界面
					if(UserSession.getInstance().isSessionValid(WelcomeActivity.this))
						startMainActivity();
					else{
						Intent intent = new Intent(WelcomeActivity.this, LoginActivity.class);
						startActivity(intent);
						finish();
					}
				}

			}
		};
		// 延迟1.5秒
		handler.postDelayed(runnable, 1500);
	}

	private void startMainActivity() {

		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);

		finish();
	}

}
