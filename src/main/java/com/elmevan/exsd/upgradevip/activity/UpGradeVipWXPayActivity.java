/*
 * Shows a titled screen whose back view and next view do the same thing: set RESULT_CANCELED and
 * finish. A caller that started it for a result therefore always gets a cancel from here.
 */
package com.elmevan.exsd.upgradevip.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.elmevan.exsd.R;
import com.elmevan.exsd.common.activity.base.BaseActivity;

/**
 * @Description: 微信支付升级会员. WeChat Pay is a billing service that is not part of this build:
 * the screen only says so and returns unpaid; it never upgrades anyone.
 */
public class UpGradeVipWXPayActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_up_grade_vip_wx_pay);
		initViews();
	}

	public void initViews() {
		((TextView) findViewById(R.id.tv_title)).setText(getString(R.string.str_my_wx_pay));
		View.OnClickListener back = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both views share this listener, so no way out of the screen reports success.
				setResult(RESULT_CANCELED);
				finish();
			}
		};
		findViewById(R.id.tv_left).setOnClickListener(back);
		findViewById(R.id.tv_next).setOnClickListener(back);
	}
}
