/*
 * Pages through a list of ads, one centred white title per page, and can turn pages by itself.
 * setSource copies the ads and installs a fresh AdAdapter. startScroll then schedules the turn
 * runnable on this view, which advances one page and reposts itself. Call setSource before
 * startScroll, since startScroll checks the ad count.
 */
package com.elmevan.exsd.business.view;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elmevan.exsd.business.vo.BusinessAdVo;

import java.util.ArrayList;
import java.util.List;

/**
 * The ad banner of the shop browsing screen: one page per ad showing its title, turning by itself
 * every period seconds (after delay seconds) when auto scroll is on and there is more than one ad.
 */
public class BusinessAdBanner extends ViewPager {

	private long delay;
	private long period;
	private boolean autoScroll;
	private final List<BusinessAdVo> ads = new ArrayList<>();

	private final Runnable turn = new Runnable() {
		@Override
		public void run() {
			// The modulo wraps the last page back to page 0: with 3 ads, page 2 goes to 0.
			setCurrentItem((getCurrentItem() + 1) % ads.size());
			// period and delay are in seconds, so 3 becomes 3000 ms.
			postDelayed(this, period * 1000);
		}
	};

	public BusinessAdBanner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BusinessAdBanner setDelay(long delay) {
		this.delay = delay;
		return this;
	}

	public BusinessAdBanner setPeriod(long period) {
		this.period = period;
		return this;
	}

	public BusinessAdBanner setAutoScrollEnable(boolean autoScroll) {
		this.autoScroll = autoScroll;
		return this;
	}

	public BusinessAdBanner setSource(List<BusinessAdVo> source) {
		ads.clear();
		ads.addAll(source);
		setAdapter(new AdAdapter());
		return this;
	}

	public void startScroll() {
		// Drops any pending turn first, so repeated calls never stack two timers.
		removeCallbacks(turn);
		if (autoScroll && ads.size() > 1) {
			postDelayed(turn, delay * 1000);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Stops the self-reposting turn once the view leaves the window.
		removeCallbacks(turn);
		super.onDetachedFromWindow();
	}

	private class AdAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return ads.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			TextView title = new TextView(getContext());
			title.setGravity(Gravity.CENTER);
			title.setTextColor(Color.WHITE);
			title.setTextSize(20);
			title.setText(ads.get(position).getTitle());
			container.addView(title);
			// The TextView itself is the page key, so isViewFromObject compares by identity.
			return title;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
