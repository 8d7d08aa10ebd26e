/*
 * Mirrors a WebView's load progress on a progress bar and hides the bar once progress reaches 100.
 */
package com.elmevan.exsd.common.webview.client;

import android.app.Activity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

/**
 * 网页加载进度
 */
public class CustomWebChromeClient extends WebChromeClient {
	private Activity activity;
	private ProgressBar progressBar;

	public CustomWebChromeClient(Activity activity, ProgressBar progressBar) {
		this.activity = activity;
		this.progressBar = progressBar;
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		super.onProgressChanged(view, newProgress);
		progressBar.setProgress(newProgress);
		// Any value below 100, including 0, shows the bar again, so a new load makes it reappear.
		progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
	}
}
