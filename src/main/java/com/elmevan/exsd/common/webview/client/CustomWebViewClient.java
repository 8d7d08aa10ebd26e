/*
 * Reacts to page-load events: the progress bar is hidden when a page finishes, and on a load error
 * the web view is replaced by the no-data layout.
 */
package com.elmevan.exsd.common.webview.client;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.view.View;

/**
 * 网页加载：结束时隐藏进度条，出错时显示无数据布局
 */
public class CustomWebViewClient extends WebViewClient {
	private Activity activity;
	private WebView webView;
	private LinearLayout noDataLayout;
	private ProgressBar progressBar;

	public CustomWebViewClient(Activity activity, WebView webView, LinearLayout noDataLayout, ProgressBar progressBar) {
		this.activity = activity;
		this.webView = webView;
		this.noDataLayout = noDataLayout;
		this.progressBar = progressBar;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		progressBar.setVisibility(View.GONE);
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
		progressBar.setVisibility(View.GONE);
		// After an error, the web view stays hidden and the no-data layout stays visible; nothing
		// in this class shows the page again on a later successful load.
		webView.setVisibility(View.GONE);
		noDataLayout.setVisibility(View.VISIBLE);
	}
}
