/*
 * Object exposed to page scripts; it keeps the activity and offers no methods.
 */
package com.elmevan.exsd.common.webview.client;

import android.app.Activity;

/**
 * 网页调用的本地对象，注册名 "JSInterface"；本地网页不调用任何方法
 */
public class JsBridge {
	private Activity activity;

	public JsBridge(Activity activity) {
		this.activity = activity;
	}
}
