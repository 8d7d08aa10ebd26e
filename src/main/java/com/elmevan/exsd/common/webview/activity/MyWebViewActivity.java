/*
 * Hosts one MyWebViewFragment and sends the back key into that fragment's web page history.
 * onCreate sets the layout, puts a new fragment into the container, then calls initData, which is
 * empty here and can be overridden.
 */
package com.elmevan.exsd.common.webview.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.webkit.WebView;

import com.elmevan.exsd.R;
import com.elmevan.exsd.common.activity.base.BaseActivity;
import com.elmevan.exsd.common.util.DeviceUtil;
import com.elmevan.exsd.common.webview.fragment.MyWebViewFragment;

public class MyWebViewActivity extends BaseActivity{
	protected MyWebViewFragment fragment;
	protected FragmentManager fragmentManager;
	protected FragmentTransaction transaction;

	@Override
	protected void onCreate( Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_activity_mywebview);
		showWebViewFragment();
		initData();
	}
	public void initData() {
	}

	public void showWebViewFragment() {
		fragment = new MyWebViewFragment();
		fragmentManager = getSupportFragmentManager();
		transaction = fragmentManager.beginTransaction();
		// Replacing with the class simple name as tag lets the fragment be found by that name, and
		// commitAllowingStateLoss runs the change even after state has been saved.
		transaction.replace(R.id.fly_container, fragment,MyWebViewFragment.class.getSimpleName());
		transaction.commitAllowingStateLoss();
	}

	@Override
	public void finish() {
		DeviceUtil.hideSoftInput(this);
		super.finish();
	}

	@Override
	public void onBackPressed() {
		// Back first walks back through the web view's history. Only when there is no history
		// left, or no web view yet, does the activity handle it.
		WebView webView = fragment.getWebView();
		if (webView != null && webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}
}
