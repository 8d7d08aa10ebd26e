/*
 * Shows a four-page swipeable introduction and then moves on to login. onCreate fills guideImages
 * and builds one indicator dot per image. It then wires a pager adapter and a page listener, and
 * both read those two lists. The skip text and the enter button on the last page both go through
 * onStartListener, which records the current version code so the welcome screen stops routing here
 * for that version.
 */
package com.elmevan.exsd.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmevan.exsd.R;
import com.elmevan.exsd.common.activity.base.BaseActivity;
import com.elmevan.exsd.common.util.DeviceUtil;
import com.elmevan.exsd.common.util.PrefsUtil;
import com.elmevan.exsd.my.activity.LoginActivity;

import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends BaseActivity {
	/**
	 * One indicator per guide image, in page order; the page listener selects and clears entries
	 * by page index.
	 */
	private List<View> dots;

	/**
	 * Drawable resource ids, one per page; the adapter's page count and the number of dots both
	 * come from this list.
	 */
	private ArrayList<Integer> guideImages;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);

		guideImages = new ArrayList<Integer>();
		guideImages.add(R.mipmap.common_icon_guide1);
		guideImages.add(R.mipmap.common_icon_guide2);
		guideImages.add(R.mipmap.common_icon_guide3);
		guideImages.add(R.mipmap.common_icon_guide4);

		ViewPager myviewpager = findViewById(R.id.viewPager);
		// 关闭过度滚动
		myviewpager.setOverScrollMode(View.OVER_SCROLL_NEVER);

		TextView tv_right = findViewById(R.id.tv_right);
		tv_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onStartListener(v);
            }
        });

		LinearLayout ll = GuideActivity.this.findViewById(R.id.dot_lly);
		dots = new ArrayList<View>();
		// One params object is shared by all dots: an 8dp square with 5dp on each side, converted
		// to pixels for this device.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(DeviceUtil.dp2px(this, 8f),
				DeviceUtil.dp2px(this, 8f));
		params.setMargins(DeviceUtil.dp2px(this, 5f), 0, DeviceUtil.dp2px(this, 5f), 0);
		for (int i = 0; i < guideImages.size(); i++) {
			View dot = new View(this);
			dot.setBackgroundResource(R.drawable.selector_guide_dot_bg);
			dot.setLayoutParams(params);
			ll.addView(dot);
			dots.add(dot);
		}

		// The pager opens on page 0, so its dot starts selected; this matches the listener's
		// starting currentPosition of 0.
		dots.get(0).setSelected(true);

		GuidePagerAdapter guidePagerAdapter = new GuidePagerAdapter();
		myviewpager.setAdapter(guidePagerAdapter);
		myviewpager.addOnPageChangeListener(new PageChangeListener());
	}

	public void onStartListener(View v) {
		// WelcomeActivity compares this stored value with the installed version code to decide
		// whether to show the guide again.
		PrefsUtil.putInt(this, "version", DeviceUtil.getVersionCode());
		Intent intent = new Intent(GuideActivity.this, LoginActivity.class);
		startActivity(intent);
		// Finishing removes the guide from the back stack, so Back from login does not return
		// here.
		finish();
	}

	class PageChangeListener implements ViewPager.OnPageChangeListener {
		/**
		 * Index of the dot that is selected now, kept so that exactly one dot is selected at a
		 * time.
		 */
		private int currentPosition = 0;

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int position) {
			// Both bounds checks keep an index outside the dot list from throwing.
			if (currentPosition < dots.size()) {
				dots.get(currentPosition).setSelected(false);
			}
			if (position < dots.size()) {
				dots.get(position).setSelected(true);
			}
			currentPosition = position;
		}
	}

	private class GuidePagerAdapter extends PagerAdapter {

		@Override
		public void destroyItem(ViewGroup viewContainer, int position,
								Object object) {
			// Pages are inflated fresh in instantiateItem, so a page that leaves the pager's range
			// is just detached from the container.
			viewContainer.removeView((View) object);
		}

		@Override
		public void finishUpdate(View arg0) {
		}

		@Override
		public int getCount() {
			return guideImages.size();
		}

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

		@Override
		public Object instantiateItem(ViewGroup viewContainer, int position) {
			View view = View.inflate(GuideActivity.this, R.layout.item_guide,
					null);
			ImageView ivGuide = view.findViewById(R.id.iv_guide);
			ImageView ivEnter = view.findViewById(R.id.iv_enter);
			// Only the fourth page, the last of the four images, shows the enter button; the other
			// pages use INVISIBLE so their layout stays the same.
			if (position + 1 == 4) {
				ivEnter.setVisibility(View.VISIBLE);
				ivEnter.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onStartListener(v);
					}
				});
			} else {
				ivEnter.setVisibility(View.INVISIBLE);
			}

			ivGuide.setBackgroundResource(guideImages.get(position));
			viewContainer.addView(view);
			return view;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as its key, so an identity comparison
			// is enough.
			return view == object;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}
	}
}
