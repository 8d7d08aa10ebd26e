/*
 * Hosts the app's four main screens as tabs and checks for a newer app version at start. A
 * LocalActivityManager runs each tab's activity inside this one, and the lifecycle methods forward
 * create, pause and resume to it. The version check goes through ApiService, and its reply comes
 * back to MessageHandler by message code. A newer version opens a dialog, and confirming it
 * enqueues a system download. A broadcast receiver then installs the finished package only when
 * its package name and signatures match the installed app.
 */
package com.elmevan.exsd.common.activity;

import android.app.DownloadManager;
import android.app.LocalActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.elmevan.exsd.R;
import com.elmevan.exsd.business.activity.BusinessActivity;
import com.elmevan.exsd.common.activity.base.BaseActivity;
import com.elmevan.exsd.common.api.ApiService;
import com.elmevan.exsd.common.dialog.ConfirmDialog;
import com.elmevan.exsd.common.util.DeviceUtil;
import com.elmevan.exsd.common.util.Logger;
import com.elmevan.exsd.common.util.RequestParams;
import com.elmevan.exsd.common.util.StringUtil;
import com.elmevan.exsd.common.util.ToastUtil;
import com.elmevan.exsd.common.util.WeakHandler;
import com.elmevan.exsd.common.vo.BaseVo;
import com.elmevan.exsd.common.vo.VersionInfoVo;
import com.elmevan.exsd.common.webview.activity.MyWebViewActivity;
import com.elmevan.exsd.home.activity.HomeActivity;
import com.elmevan.exsd.my.activity.MyActivity;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Arrays;

public class MainActivity extends BaseActivity {

	private final String TAG = "MainActivity";

	/**
	 * Must be created and given the saved state before the tab host is set up with it in
	 * initViews.
	 */
	private LocalActivityManager activityManager;

	/**
	 * Parallel to tabTitles and tabIcons: index i in all three describes the same tab, and
	 * selectTab indices follow this order.
	 */
	private Intent[] tabIntents = null;

	private TabHost tabHost;

	private int[] tabTitles = { R.string.main_tab_home, R.string.main_tab_lmsj, R.string.main_tab_sxy,
			R.string.main_tab_wd };

	private int[] tabIcons = { R.drawable.selector_main_tab_home, R.drawable.selector_main_tab_business,
			R.drawable.selector_main_tab_college, R.drawable.selector_main_tab_my };

	private ImageView msgIcon;

	private MessageHandler messageHandler = new MessageHandler(this);

	/**
	 * Id returned by the download manager for the current download; the receiver ignores
	 * completion broadcasts for any other id.
	 */
	private long downloadId;

	private DownloadCompleteReceiver downloadReceiver;

	private ConfirmDialog updateDialog;

	/**
	 * Custom tab buttons in the same order as tabIntents, so selectTab can mark the button whose
	 * index matches the tab shown.
	 */
	private View[] tabViews;

	/**
	 * Maps each tab button's view id to its tab index; clicks from any other id fall through and
	 * do nothing.
	 */
	private View.OnClickListener tabClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
				case R.id.lly_home:
					selectTab(0);
					break;

				case R.id.lly_business:
					selectTab(1);
					break;

				case R.id.lly_college:
					selectTab(2);
					break;

				case R.id.rly_my:
					selectTab(3);
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The false argument turns off single mode, so more than one tab activity can stay alive
		// at once.
		activityManager = new LocalActivityManager(this, false);

		activityManager.dispatchCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// The intents must exist before initViews, because initTabs reads them while adding tabs.
		initIntents();

		initViews();
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		if (downloadReceiver != null) {
			unregisterReceiver(downloadReceiver);
		}
	}

	/**
	 * 初始化内容视图集合
	 */
	public void initIntents() {
		tabIntents = new Intent[] {
				new Intent(this, HomeActivity.class),
				new Intent(this, BusinessActivity.class),
				new Intent(this, MyWebViewActivity.class),
				new Intent(this, MyActivity.class) };
	}

	@Override
	protected void onPause() {

		// Forwarding keeps the embedded tab activities in step with this one, and isFinishing
		// tells them whether they are being finished too.
		activityManager.dispatchPause(isFinishing());
		super.onPause();
	}

	@Override
	protected void onResume() {

		activityManager.dispatchResume();
		super.onResume();
	}

	public void initViews() {

		tabHost = findViewById(android.R.id.tabhost);
		// Passing the manager lets tabs take intents as content; addTab with setContent(Intent)
		// needs this setup first.
		tabHost.setup(activityManager);

		initTabs();

		LinearLayout homeLayout = findViewById(R.id.lly_home);
		LinearLayout companyLayout = findViewById(R.id.lly_business);
		LinearLayout collegeLayout = findViewById(R.id.lly_college);
		RelativeLayout userLayout = findViewById(R.id.rly_my);

		homeLayout.setOnClickListener(tabClickListener);
		companyLayout.setOnClickListener(tabClickListener);
		collegeLayout.setOnClickListener(tabClickListener);
		userLayout.setOnClickListener(tabClickListener);

		msgIcon = findViewById(R.id.iv_msg);

		tabViews = new View[] { homeLayout, companyLayout, collegeLayout, userLayout };

		// Shows the home tab and marks its button before the business button is disabled below.
		selectTab(0);

		//商家标签禁用，禁用后控件不可点击
		companyLayout.setEnabled(false); //禁用
		companyLayout.setAlpha(0.5f); //50%透明度

		// Runs once each time this activity is created; with no network it only shows a toast.
		checkVersion();
	}

	private void selectTab(int position) {

		// The tab host switches the content, and the loop then marks exactly one custom button;
		// for example, position 2 selects the college button and clears the other three.
		tabHost.setCurrentTab(position);

		for (int i = 0; i < tabViews.length; i++) {
			tabViews[i].setSelected((position == i));
		}
	}

	/**
	 * 初始化Tab
	 */
	private void initTabs() {
		LayoutInflater layoutInflater = LayoutInflater.from(this);

		for (int i = 0; i < tabTitles.length; i++) {
			View itemView = layoutInflater.inflate(R.layout.layout_main_tab, null);

			TextView tvTitle = itemView.findViewById(R.id.title);
			tvTitle.setText(tabTitles[i]);

			ImageView icon = itemView.findViewById(R.id.icon);
			icon.setImageResource(tabIcons[i]);

			// The tab's tag is its title string, and the inflated view replaces the default
			// indicator.
			tabHost.addTab(tabHost.newTabSpec(getString(tabTitles[i])).setIndicator(itemView).setContent(tabIntents[i]));
		}
	}

	/**
	 * 发生异常时显示错误信息
	 * 
	 * @param msg
	 */
	private void showErrorMessage(Message msg) {
		// A null body counts as an unknown failure, and a body whose code is not "10000" shows its
		// own message. A "10000" body shows nothing.
		BaseVo vo = (BaseVo) msg.obj;
		if (vo == null) {
			// 返回空值表示发生未知错误
			showServerError();
			return;
		}

		if (!"10000".equals(vo.getCode())) {
			// 服务器返回错误
			ToastUtil.show(this, vo.getMsg());
			return;
		}
	}

	private void showServerError()
	{
		ToastUtil.show(this, R.string.str_server_error);
	}

	private void onNoResult() {

	}

	/**
	 * Being static, it holds no implicit reference to the activity; the owner is handed to
	 * onMessage instead. The codes match those passed to ApiService calls; for example,
	 * checkVersion uses 225335 for success and 225336 for failure.
	 */
	private static class MessageHandler extends WeakHandler<MainActivity>
	{

		public MessageHandler(MainActivity owner) {
			super(owner);
		}

		@Override
		public void onMessage(MainActivity owner, Message msg) {

			switch (msg.what)
			{
				case 225336:

					owner.onNoResult();
					break;
				case 327683:

					owner.showErrorMessage(msg);
					break;
				case 327684:

					owner.showServerError();
					break;
				case 225335:

					owner.handleVersionResult(msg);
					break;

			}
		}
	}

	private void checkVersion() {
		if (DeviceUtil.isNetworkAvailable(this)) {
			// Gson needs the full generic type so that the data field is parsed as VersionInfoVo,
			// which handleVersionResult then casts to.
			Type type = new TypeToken<BaseVo<VersionInfoVo>>() {
			}.getType();

			ApiService.getInstance().getLatestAppVersion(messageHandler, buildVersionParams(),
				225335, 225336, type);
		} else {
			ToastUtil.show(this, R.string.str_internet_error);
		}
	}

	private RequestParams buildVersionParams() {
		RequestParams params = new RequestParams(this);
		// If a put fails, the error is only logged, and the request goes out with whatever entries
		// were added.
		try {
			params.put("appType", "android");
			params.put("status", 1);
		} catch (Exception e) {
			Logger.debug(TAG, e.toString());
		}

		return params;
	}

	private void handleVersionResult(Message msg) {
		BaseVo vo = (BaseVo) msg.obj;

		// A dialog appears only when the reply has code "10000", has data, and carries a server
		// version code above the installed one. For example, server 12 against installed 11 shows
		// it, while 11 against 11 does nothing.
		if (vo != null && "10000".equals(vo.getCode())) {
			if (vo.getData() != null) {
				VersionInfoVo versionInfo = (VersionInfoVo) vo.getData();

				int versionCode = versionInfo.getVersionCode();
				String versionName = versionInfo.getVersionName();

				if (versionCode > DeviceUtil.getVersionCode()) {
					// The remark marks line breaks with the two characters backslash and n;
					// replacing them gives real line breaks in the dialog text.
					showUpdateDialog(getString(R.string.str_find_new_version) + " V" + versionName,
						StringUtil.toStr(versionInfo.getRemark()).replace("\\n", "\n"),
							versionInfo.getDownloadUrl());
				}
			}
		}
	}

	private void showUpdateDialog(String title, String content, final String url) {
		updateDialog = new ConfirmDialog(this, title, content);
		updateDialog.setContentGravity(Gravity.LEFT);
		updateDialog.setContentColor(R.color.color_8f959e);
		updateDialog.setContentTextSize(14);
		updateDialog.setCancelText(getString(R.string.str_cancel_update_apk));
		updateDialog.setConfirmText(getString(R.string.str_update_apk));
		updateDialog.setListener(new ConfirmDialog.ConfirmListener() {

			@Override
			public void onConfirm() {
				updateDialog.dismiss();
				downloadApk(url);
				ToastUtil.show(MainActivity.this, getString(R.string.str_bg_updating));
			}
			@Override
			public void onCancel() {
				updateDialog.dismiss();
			}

		});

		if (updateDialog.isShowing())
		{
			updateDialog.dismiss();
		}

		updateDialog.show();
	}

	private class DownloadCompleteReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent) {

			// Defaults to -1 when the broadcast carries no download id.
			long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

			if (downloadId == id)
			{
				DownloadManager downloadManager = (DownloadManager) context.getSystemService(DOWNLOAD_SERVICE);
				DownloadManager.Query query = new DownloadManager.Query();
				query.setFilterById(id);
				Cursor cursor = downloadManager.query(query);

				// An empty cursor or a null local file name ends handling silently, with no toast.
				if (cursor.moveToFirst())
				{
					String apkPath = cursor.getString(cursor.getColumnIndex(
						DownloadManager.COLUMN_LOCAL_FILENAME));

					if (apkPath != null)
					{
						// Installation starts only when the downloaded package passes
						// hasMatchingSignature; otherwise an error toast is shown.
						if (hasMatchingSignature(apkPath))
						{
							DeviceUtil.installApk(MainActivity.this, apkPath);
						}
						else
						{
							ToastUtil.show(MainActivity.this, getString(R.string.str_bg_updating_error));
						}
					}
				}
			}
		}
	}

	private boolean hasMatchingSignature(String apkPath) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			// Any missing piece counts as a mismatch, as does any exception below. That covers an
			// unreadable archive, no signatures on either side, or a different package name.
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| installed.signatures == null || !getPackageName().equals(archive.packageName)) {
				return false;
			}
			// Compares the two signature arrays element by element in order, so the count and
			// every signature must agree.
			return Arrays.equals(archive.signatures, installed.signatures);
		} catch (Exception e) {
			Logger.debug(TAG, e.toString());
			return false;
		}
	}

	private void downloadApk(String url) {
		try {
			DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
			Uri uri = Uri.parse(url);
			DownloadManager.Request request = new DownloadManager.Request(uri);

			request.setTitle(getString(R.string.app_name));
			// Into the app's own folder, where the signature check can read the package.
			request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, "exsd.apk");

			// enqueue returns at once while the system service runs the download, and completion
			// arrives through the receiver registered next.
			downloadId = downloadManager.enqueue(request);

			downloadReceiver = new DownloadCompleteReceiver();

			// Registered after the id is stored so the receiver can match it; onDestroy
			// unregisters the receiver held in this field.
			registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		} catch (Exception e) {
			Logger.debug(TAG, e.toString());
			// Any failure while setting up the download is logged and reported with the same error
			// toast the receiver uses.
			ToastUtil.show(this, getString(R.string.str_bg_updating_error));
		}
	}
}
