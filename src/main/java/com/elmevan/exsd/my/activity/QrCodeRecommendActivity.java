/*
 * Shows the current user's registration link and a QR code for it, and lets the user copy the link
 * to the clipboard. onCreate runs initData before initViews, because the image size uses
 * screenWidth and loadQrCode reads registerUrl and qrFilePath. loadQrCode encodes the QR code to a
 * file on a ThreadPool thread. When encoding succeeds, it posts a task through the handler that
 * decodes that file into qrImage.
 */
package com.elmevan.exsd.my.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmevan.exsd.R;
import com.elmevan.exsd.common.activity.base.BaseActivity;
import com.elmevan.exsd.common.storage.AppStorage;
import com.elmevan.exsd.common.util.DeviceUtil;
import com.elmevan.exsd.common.util.FileNameUtil;
import com.elmevan.exsd.common.util.PrefsUtil;
import com.elmevan.exsd.common.util.ThreadPool;
import com.elmevan.exsd.common.util.ToastUtil;
import com.elmevan.exsd.common.util.WeakHandler;
import com.elmevan.exsd.common.util.zxing.QrCodeEncoder;

/**
 * 二维码推荐页面
 */
public class QrCodeRecommendActivity extends BaseActivity {

	private ImageView qrImage;
	private TextView urlText;
	private TextView copyButton;

	private int screenWidth;
	private String registerUrl;
	private String qrFilePath;
	
	/**
	 * Its onMessage handles nothing; the handler is used only to post the decoded image back from
	 * the worker thread.
	 */
	private QrCodeHandler handler = new QrCodeHandler(this);
	
	private static class QrCodeHandler extends WeakHandler<QrCodeRecommendActivity> {

		public QrCodeHandler(QrCodeRecommendActivity reference) {
			super(reference);
		}

		@Override
		public void onMessage(QrCodeRecommendActivity reference, Message msg) {
			
		}
		
	}
	
	private View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.tv_left:
					closePage();
					break;
					
				case R.id.tv_next:
					copyUrl();
					break;
	
				default:
					break;
			}
		}
	};
	
	/**
	 * Labels the clip with str_register_url and confirms with the str_copyed toast once the clip
	 * is set.
	 */
	private void copyUrl() {
		ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.str_register_url), registerUrl));
		
		ToastUtil.show(this, R.string.str_copyed);
	}
	
	private void closePage() {
		finish();
	}
	
	public void initViews() {
		TextView title = findViewById(R.id.tv_title);
		title.setText(getString(R.string.str_qr_code));
		
		TextView closeButton = findViewById(R.id.tv_left);
		closeButton.setOnClickListener(clickListener);
		
		qrImage = findViewById(R.id.iv_qrcode);
		// The view is a square half the screen width (1080 px gives 540x540), while the encoded
		// bitmap is screenWidth on each side and is drawn into it.
		qrImage.getLayoutParams().width = screenWidth / 2;
		qrImage.getLayoutParams().height = screenWidth / 2;
		
		urlText = findViewById(R.id.tv_url);
		
		copyButton = findViewById(R.id.tv_next);
		copyButton.setOnClickListener(clickListener);
		
		loadQrCode();
	}

	public void initData() {
		screenWidth = DeviceUtil.getScreenWidth(this);
		// The user code is read from PrefsUtil key "userCode" and appended after the register
		// fragment path.
		registerUrl = String.format("http://www.invite-register.example/#/register/%s", PrefsUtil.getString(this, "userCode"));
		// The encoder writes to this path and the display step decodes from the same path, so both
		// read this one field.
		qrFilePath = AppStorage.getTempDir() + FileNameUtil.newFileName();
	}
	
	public void loadQrCode() {
		urlText.setText(registerUrl);
		
		// 后台生成二维码图片文件，成功后在主线程显示
		ThreadPool.getExecutor().execute(new Runnable() {
			
			@Override
			public void run() {
				boolean result = QrCodeEncoder.encodeToFile(registerUrl, 
						screenWidth, screenWidth, qrFilePath);
				// On a false result nothing is posted and qrImage keeps its layout content; the
				// URL text still shows because it was set before the task started.
				if (result) {
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							qrImage.setImageBitmap(BitmapFactory.decodeFile(qrFilePath));
						}
					});
				}
			}
		});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qrcode_recommend);
		initData();
		initViews();
	}
	
}
