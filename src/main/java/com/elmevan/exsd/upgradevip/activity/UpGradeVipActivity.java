/*
 * Shows the VIP upgrade screen, where an agreement checkbox gates the WeChat and bank payment
 * entries. The title-bar back button, the protocol link, and the checkbox icon and its tip text
 * all share delegateClickListener. The two payment layouts use the activity's own onClick to open
 * UpGradeVipWXPayActivity or UpGradeVipBankPayActivity. The checkbox state is simply the icon's
 * selected flag, and updateButtonState makes both layouts follow it.
 */
package com.elmevan.exsd.upgradevip.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmevan.exsd.R;
import com.elmevan.exsd.common.activity.base.BaseActivity;
import com.elmevan.exsd.common.webview.activity.MyWebViewActivity;

/**
 * @Description: 升级会员Activity
 */
public class UpGradeVipActivity extends BaseActivity implements View.OnClickListener {

	private TextView delegateTips;
	private ImageView agreeDelegateIcon;

	private LinearLayout weixinPayLayout;
	private LinearLayout bankPayLayout;

	/**
	 * The icon and the tip text fall through to the same toggle, so tapping either flips the
	 * agreement.
	 */
	private View.OnClickListener delegateClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			switch (v.getId()) {
				case R.id.tv_left:
					finish();
					break;
				case R.id.tv_up_grade_vip_protocol:
					openProtocol();
					break;
				case R.id.iv_agree_delegate:
				case R.id.tv_delegate_tips:
					toggleDelegate();
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Flip first, then resync the layouts, so they reflect the new state.
	 */
	private void toggleDelegate() {
		agreeDelegateIcon.setSelected(!agreeDelegateIcon.isSelected());
		updateButtonState();
	}

	private void updateButtonState() {
		// A disabled layout does not deliver clicks, so onClick cannot start a payment until the
		// agreement is selected. The background swap only changes how the layouts look.
		if (agreeDelegateIcon.isSelected()) {
			weixinPayLayout.setBackgroundResource(R.drawable.selector_upgradevip_weixin_bg);
			bankPayLayout.setBackgroundResource(R.drawable.selector_upgradevip_bank_bg);
			weixinPayLayout.setEnabled(true);
			bankPayLayout.setEnabled(true);
		} else {
			weixinPayLayout.setBackgroundResource(R.drawable.shape_up_grade_vip_enable_back_bg);
			bankPayLayout.setBackgroundResource(R.drawable.shape_up_grade_vip_enable_back_bg);
			weixinPayLayout.setEnabled(false);
			bankPayLayout.setEnabled(false);
		}
	}

	/**
	 * Opens a bundled asset page in MyWebViewActivity, passing the title, url and type as string
	 * extras.
	 */
	private void openProtocol() {
		Intent intent = new Intent(UpGradeVipActivity.this,MyWebViewActivity.class);
		intent.putExtra("title",getString(R.string.str_up_grade_vip_protocol));
		intent.putExtra("url","file:///android_asset/html/member_delegate.html");
		intent.putExtra("type","upGradeVip");
		startActivity(intent);
	}
	
	@Override
	public void initViews() {
		((TextView) findViewById(R.id.tv_title)).setText(getString(R.string.str_vip_title));
		((TextView) findViewById(R.id.tv_left)).setOnClickListener(delegateClickListener);

		final TextView protocolLabel = findViewById(R.id.tv_up_grade_vip_protocol);
		protocolLabel.setOnClickListener(delegateClickListener);

		delegateTips = findViewById(R.id.tv_delegate_tips);
		delegateTips.setOnClickListener(delegateClickListener);
		agreeDelegateIcon =findViewById(R.id.iv_agree_delegate);
		agreeDelegateIcon.setOnClickListener(delegateClickListener);
		// The icon starts selected, so the agreement counts as accepted when the screen opens.
		agreeDelegateIcon.setSelected(true);
		
		weixinPayLayout = findViewById(R.id.lly_weixinpay);
		bankPayLayout = findViewById(R.id.lly_bank_pay);
		weixinPayLayout.setOnClickListener(this);
		bankPayLayout.setOnClickListener(this);
		
		
	}

	@Override
	public void initData() {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.lly_weixinpay:
				startActivity(new Intent(UpGradeVipActivity.this, UpGradeVipWXPayActivity.class));
				break;
			case R.id.lly_bank_pay:
				startActivity(new Intent(UpGradeVipActivity.this, UpGradeVipBankPayActivity.class));
				break;
			default:
				break;
		}
	}
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_up_grade_vip);
		// initViews runs before initData, which is empty here.
		initViews();
		initData();
	}
}
