/*
 * Builds the web page screen. It reads title, url and type from the host activity's intent, finds
 * its views, configures the WebView, then loads a page chosen by type. onAttach must run first
 * because initViews passes hostActivity to the web clients, the JS bridge and the dialog.
 * onCreateView inflates and initialises only once, then reuses the same root view. The host
 * activity reads the web view through getWebView to drive back navigation.
 */
package com.elmevan.exsd.common.webview.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elmevan.exsd.R;
import com.elmevan.exsd.common.dialog.LoadingDialog;
import com.elmevan.exsd.common.fragment.base.BaseFragment;
import com.elmevan.exsd.common.webview.client.CustomWebChromeClient;
import com.elmevan.exsd.common.webview.client.CustomWebViewClient;
import com.elmevan.exsd.common.webview.client.JsBridge;

@SuppressLint("JavascriptInterface")
public class MyWebViewFragment extends BaseFragment {
	private String title;
	private String url;
	private String type;
	private WebView webView;
	private ProgressBar progressBar;
	private LinearLayout noDataLayout;
	private LoadingDialog loadingDialog;
	private Activity hostActivity;
	private TextView titleView;
	private TextView backView;
	private CustomWebChromeClient chromeClient;
	private RelativeLayout topLayout;	
	private View dividerView;
	public final String version="1.0.8";
	private View rootView;
	
	/**
	 * Reads from the host activity's intent, not from fragment arguments, so any extra that is not
	 * supplied leaves its field null.
	 */
	public void readArguments() {
		Intent intent = getActivity().getIntent();
		title = intent.getStringExtra("title");
		url = intent.getStringExtra("url");
		type = intent.getStringExtra("type");
	}
	public void initViews() {
		topLayout=rootView.findViewById(R.id.top_rll);
		dividerView=rootView.findViewById(R.id.v_divider);
		titleView = rootView.findViewById(R.id.tv_title);
		titleView.setText(title);
		
		backView = rootView.findViewById(R.id.tv_left);
		backView.setOnClickListener(backClickListener);
		
		webView = rootView.findViewById(R.id.webView);
		progressBar = rootView.findViewById(R.id.webProgress);
		noDataLayout = rootView.findViewById(R.id.lly_no_data);
		
		// Starting states before loading: page and progress bar shown, no-data layout hidden. The
		// same progress bar and no-data layout are then handed to the web clients.
		webView.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.VISIBLE);
		noDataLayout.setVisibility(View.GONE);
		
		webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		webView.setWebViewClient(new CustomWebViewClient(hostActivity,
				webView,noDataLayout, progressBar));
		chromeClient = new CustomWebChromeClient(hostActivity,
				progressBar);
		webView.setWebChromeClient(chromeClient);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBlockNetworkImage(false);
		//启用DOM Storage API	
		webView.getSettings().setDomStorageEnabled(true);
		//设置应用缓存大小	
		webView.getSettings().setAppCacheMaxSize(8 * 1024 * 1024);
		String appCacheDir = hostActivity.getCacheDir().getAbsolutePath();
		webView.getSettings().setAppCachePath(appCacheDir);
		//允许访问文件
		webView.getSettings().setAllowFileAccess(true);
		//启用应用缓存	
		webView.getSettings().setAppCacheEnabled(true);
		//不使用宽视口	
		webView.getSettings().setUseWideViewPort(false);
		//支持自动加载图片	
		webView.getSettings().setLoadsImagesAutomatically(true);
		
		// Exposes a JsBridge built on the host activity to page scripts under the name
		// JSInterface. Scripts can only reach it because JavaScript was enabled above.
		webView.addJavascriptInterface(new JsBridge(hostActivity), "JSInterface");
		loadingDialog= new LoadingDialog(hostActivity);
		
		loadContent();
	}
	/**
	 * A null type loads the bundled platform rule page and restyles the header: fixed title and
	 * colours, with the back button and divider hidden. "register" or "upGradeVip" loads the
	 * intent url. Any other type loads nothing and keeps the default header.
	 */
	public void loadContent() {
		if(type==null){
			webView.loadUrl("file:///android_asset/html/platform_rule.html");
			titleView.setText(getString(R.string.main_tab_sxy));
			titleView.setTextColor(getResources().getColor(R.color.color_ffffff));
			backView.setVisibility(View.GONE);
			topLayout.setBackgroundColor(getResources().getColor(R.color.color_047dcb));
			dividerView.setVisibility(View.GONE);
		}else{
			if(type.equals("register")||type.equals("upGradeVip")){
				webView.loadUrl(url);
			}
		}
	}
	public WebView getWebView(){
		return this.webView;
	}
	/**
	 * Only the back view uses this listener. Tapping it finishes the host activity, which under
	 * MyWebViewActivity also hides the soft keyboard.
	 */
	private View.OnClickListener backClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			switch (id) {
			case  R.id.tv_left:
				hostActivity.finish();
				break;
			}
		}
	};
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.hostActivity=activity;
	}
	
	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The root view is kept in a field, so a recreated view reuses the already loaded page
		// instead of reloading it. If the view is still attached to an old parent, that parent's
		// children are removed so the view can be returned again.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.common_fragment_mywebview, null);
			readArguments();
			initViews();
		}
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeAllViewsInLayout();
		}

		return rootView;
	}
	@Override
	public void onResume() {
		super.onResume();
	}
	
}
