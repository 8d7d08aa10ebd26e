/*
 * Shows a reviewed order passed in as the serialized "consume" extra, such as the one
 * ConsumeReviewedActivity.openDetail sends. It makes no network call: readIntent takes the order
 * from the intent, and initViews binds the views before bindData fills them with the commodity
 * name, amounts and both voucher images.
 */
package com.elmevan.exsd.consume.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmevan.exsd.R;
import com.elmevan.exsd.common.activity.base.BaseActivity;
import com.elmevan.exsd.common.util.ImageOptions;
import com.elmevan.exsd.common.util.StringUtil;
import com.elmevan.exsd.consume.vo.ConsumeVo;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 已审核
 * 
 * */
public class ConsumeReviewedDetailActivity extends BaseActivity {
	private TextView commodityNameText;
	private TextView shouldRangliMoneyText;
	private TextView consumeTotalText;
	private ImageView consumeCertImage;
	private ImageView rangliCertImage;
	private LinearLayout consumeCertLayout;
	/**
	 * Comes from the intent; bindData reads it without any request.
	 */
	private ConsumeVo consume;

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tv_left:
				close();
				break;
			default:
				break;
			}
		}
	};

	private void close() {
		finish();
	}

	/**
	 * Shows the consumption total and the rangli amount in the shared amount format. The
	 * consumption certificate and the transfer voucher load as thumbnails.
	 */
	private void bindData() {
		commodityNameText.setText(consume.getCommodityName());
		consumeTotalText.setText(StringUtil.formatAmount(consume
				.getConsumptionMoney()));
		shouldRangliMoneyText.setText(StringUtil.formatAmount(consume
				.getRangliMoney()));
		// 初始化凭证图片
		consumeCertLayout.setVisibility(View.VISIBLE);
		ImageLoader.getInstance().displayImage(
				consume.getConsumptionCertificate(), consumeCertImage,
				ImageOptions.thumbnailSize(this));
		ImageLoader.getInstance().displayImage(consume.getTransferVoucher(),
				rangliCertImage, ImageOptions.thumbnailSize(this));
	}

	public void initViews() {
		TextView title = findViewById(R.id.tv_title);
		title.setText(getString(R.string.str_consume_checkin_search));

		TextView left = findViewById(R.id.tv_left);
		left.setOnClickListener(clickListener);

		commodityNameText = findViewById(R.id.tv_commodity_name);
		consumeTotalText = findViewById(R.id.tv_consume_total);
		shouldRangliMoneyText = findViewById(R.id.tv_should_rangli_money);

		consumeCertImage = findViewById(R.id.iv_colour_consume_certificate);
		rangliCertImage = findViewById(R.id.iv_rangli_certificate);
		consumeCertLayout = findViewById(R.id.lly_consume_certificate);

		// Fills the views straight away, because the order data is already at hand.
		bindData();
	}

	public void readIntent() {
		Intent intent = getIntent();
		consume = (ConsumeVo) intent.getSerializableExtra("consume");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_consume_reviewed_detail);
		// readIntent runs first so that consume is set before initViews calls bindData.
		readIntent();
		initViews();
	}

}
