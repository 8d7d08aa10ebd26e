/*
 * Shows points details for a chosen year and month, with arrow buttons that step between 2016 and
 * the current month, and a two-tab pager of fragments. initData reads the current date, the stored
 * points total and the limits, and creates both fragments. initViews, which onCreate runs after
 * initData, writes the year and month into text views and wires the arrows. The chosen year and
 * month live only as text in yearText and monthText, and getSelectedYear and getSelectedMonth
 * parse them back. Each arrow handler rewrites that text, updates arrow images and enabled states,
 * then calls refreshFragments, which sends "yyyy-MM" to both fragments.
 */
package com.elmevan.exsd.integral.activity;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmevan.exsd.R;
import com.elmevan.exsd.common.activity.base.BaseActivity;
import com.elmevan.exsd.common.util.DateUtil;
import com.elmevan.exsd.common.util.PrefsUtil;
import com.elmevan.exsd.common.util.StringUtil;
import com.elmevan.exsd.integral.fragment.EnjoyIntegralFragment;
import com.elmevan.exsd.integral.fragment.EveryDayEnjoyFragment;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class EnioyIntegralDetailActivity extends BaseActivity {
    /**
     * The current year and month, set in initData. They are the upper limit for stepping forward.
     */
    private int maxMonth, maxYear;
    private String year;
    private String month;
    private String currentDate;
    private float totalIntegral;
    private TextView totalsText;
    private TextView yearText;
    private TextView monthText;
    private ImageView reduceYearButton;
    private ImageView reduceMonthButton;
    private ImageView addYearButton;
    private ImageView addMonthButton;
    private EveryDayEnjoyFragment everyDayFragment;
    private EnjoyIntegralFragment enjoyIntegralFragment;
    private ArrayList<Fragment> fragments;

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.tv_left:
                    // 关闭页面
                    closePage();
                    break;
                case R.id.iv_reduce_year:
                    // 上-减年
                    onPrevYear();
                    break;
                case R.id.iv_reduce_month:
                    // 上-减月
                    onPrevMonth();
                    break;
                case R.id.iv_add_month:
                    // 下-加月
                    onNextMonth();
                    break;
                case R.id.iv_add_year:
                    // 下-加年
                    onNextYear();
                    break;
                default:
                    break;
            }
        }
    };

    private void updateArrowStates() {

        // Parsed from the displayed text, which is the only place the selection is stored.
        int selMonth = getSelectedMonth();

        int selYear = getSelectedYear();

        // Folds year and month into one month count so comparisons work across years. For example,
        // month 12 of year Y compares lower than month 1 of year Y+1.
        int currentDisplayMonth = selYear * 12 + selMonth;
        int maxDisplayMonth = maxYear * 12 + maxMonth;

        // Only ever disables arrows here. Each branch touches just one month arrow.
        if (currentDisplayMonth >= maxDisplayMonth) {
            setArrow(addMonthButton, R.mipmap.enjoy_integral_detail_icon_light_arrow_right, false);
        } else if (selMonth <= 1) {
            setArrow(reduceMonthButton, R.mipmap.enjoy_integral_detail_icon_light_arrow_left, false);
        }

        if (selYear >= maxYear) {
            setArrow(addYearButton, R.mipmap.enjoy_integral_detail_icon_light_arrow_right, false);
        } else if (selYear <= 2016) {
            setArrow(reduceYearButton, R.mipmap.enjoy_integral_detail_icon_light_arrow_left, false);
        }
    }

    private String getSelectedYearMonth() {
        // Drops the last character, the unit after the number, leaving only the digits.
        String subYear = yearText.getText().toString().trim();
        String subYear2 = subYear.substring(0, subYear.length() - 1);

        String subMonth = monthText.getText().toString().trim();
        subMonth = subMonth.substring(0, subMonth.length() - 1);
        // Pads to two digits, so "3月" becomes "03" and the result reads like "Y-03".
        if (subMonth.length() == 1) {
            subMonth = "0" + subMonth;
        }
        return subYear2 + "-" + subMonth;
    }

    private int getSelectedMonth() {
        String subMonth = monthText.getText().toString().trim();
        subMonth = subMonth.substring(0, subMonth.length() - 1);
        return Integer.parseInt(subMonth);
    }

    private int getSelectedYear() {
        String subYear = yearText.getText().toString().trim();
        subYear = subYear.substring(0, subYear.length() - 1);
        return Integer.parseInt(subYear);
    }

    private void onNextMonth() {
        // Any forward step leaves room to go back, so the back-month arrow is always re-enabled.
        setArrow(reduceMonthButton, R.mipmap.enjoy_integral_detail_icon_arrow_left, true);

        int subMonth = getSelectedMonth();
        int subYear = getSelectedYear();
        subMonth = subMonth + 1;

        // Before the current year the month caps at 12. In the current year it caps at maxMonth.
        // Example: maxMonth 5 with 4 shown gives 5, and the forward-month arrow is disabled.
        if (subYear < maxYear) {
            if (subMonth >= 12) {
                monthText.setText(12 + "月");
                setArrow(addMonthButton, R.mipmap.enjoy_integral_detail_icon_light_arrow_right, false);
                setArrow(reduceMonthButton, R.mipmap.enjoy_integral_detail_icon_arrow_left, true);
            } else {
                monthText.setText(subMonth + "月");
            }
        } else {
            if (subMonth >= maxMonth) {
                monthText.setText(maxMonth + "月");
                setArrow(addMonthButton, R.mipmap.enjoy_integral_detail_icon_light_arrow_right, false);
                setArrow(reduceMonthButton, R.mipmap.enjoy_integral_detail_icon_arrow_left, true);
            } else {
                monthText.setText(subMonth + "月");
            }
        }

        refreshFragments();
    }

    private void onNextYear() {
        setArrow(reduceYearButton, R.mipmap.enjoy_integral_detail_icon_arrow_left, true);

        int subYear = getSelectedYear();

        subYear = subYear + 1;
        // Reaching the current year also forces the month to maxMonth, so the selection cannot
        // pass the current month.
        if (subYear >= maxYear) {
            yearText.setText(maxYear + "年");
            monthText.setText(maxMonth + "月");
            setArrow(addYearButton, R.mipmap.enjoy_integral_detail_icon_light_arrow_right, false);
            setArrow(addMonthButton, R.mipmap.enjoy_integral_detail_icon_light_arrow_right, false);
            setArrow(reduceYearButton, R.mipmap.enjoy_integral_detail_icon_arrow_left, true);
        } else {
            yearText.setText(subYear + "年");
        }
        refreshFragments();
    }

    private void onPrevMonth() {
        setArrow(addMonthButton, R.mipmap.enjoy_integral_detail_icon_arrow_right, true);

        int subMonth = getSelectedMonth();

        subMonth = subMonth - 1;
        // From 2 this gives 1: the text shows "1月" and the back-month arrow is disabled.
        if (subMonth <= 1) {
            monthText.setText("1月");
            setArrow(reduceMonthButton, R.mipmap.enjoy_integral_detail_icon_light_arrow_left, false);
            setArrow(addMonthButton, R.mipmap.enjoy_integral_detail_icon_arrow_right, true);
        } else {
            monthText.setText(subMonth + "月");
        }
        refreshFragments();
    }

    private void onPrevYear() {
        // Going back a year enables both forward arrows, add-month only below month 12; the month
        // text is kept.
        if (getSelectedMonth() < 12) {
            setArrow(addMonthButton, R.mipmap.enjoy_integral_detail_icon_arrow_right, true);
        }
        setArrow(addYearButton, R.mipmap.enjoy_integral_detail_icon_arrow_right, true);

        int subYear = getSelectedYear();

        subYear = subYear - 1;
        // Clamps at 2016, the earliest year offered, and disables going back further.
        if (subYear <= 2016) {
            yearText.setText("2016年");
            setArrow(reduceYearButton, R.mipmap.enjoy_integral_detail_icon_light_arrow_left, false);
            setArrow(addYearButton, R.mipmap.enjoy_integral_detail_icon_arrow_right, true);
        } else {
            yearText.setText(subYear + "年");
        }
        refreshFragments();
    }

    /**
     * Both fragments get the same "yyyy-MM" value. The fields may point to restored fragments, set
     * in instantiateItem.
     */
    private void refreshFragments() {
        String yearMonth = getSelectedYearMonth();
        everyDayFragment.filterByDate(yearMonth);
        enjoyIntegralFragment.search(yearMonth);
    }

    private void closePage() {
        this.finish();
    }

    @Override
    public void initViews() {
        TextView titleText = this.findViewById(R.id.tv_title);
        titleText.setText(this.getString(R.string.str_enjoy_integral_convert_details));

        TextView leftText = this.findViewById(R.id.tv_left);
        leftText.setOnClickListener(this.clickListener);

        yearText = this.findViewById(R.id.tv_enjoy_integral_year);
        // year and month come from initData, which must run before this method.
        yearText.setText(year + "年");
        monthText = this.findViewById(R.id.tv_enjoy_integral_month);
        monthText.setText(month + "月");

        reduceYearButton = this.findViewById(R.id.iv_reduce_year);
        reduceYearButton.setOnClickListener(this.clickListener);

        reduceMonthButton = this.findViewById(R.id.iv_reduce_month);
        reduceMonthButton.setOnClickListener(this.clickListener);

        addYearButton = this.findViewById(R.id.iv_add_year);
        addYearButton.setOnClickListener(this.clickListener);

        addMonthButton = this.findViewById(R.id.iv_add_month);
        addMonthButton.setOnClickListener(this.clickListener);

        // At start the selection equals the current month, so both forward arrows are disabled.
        // The back arrows keep their layout state.
        updateArrowStates();

        totalsText = this.findViewById(R.id.tv_enjoy_integral_totals);
        totalsText.setText(StringUtil.toPlainString(totalIntegral));

        ViewPager viewPager = this.findViewById(R.id.enjoy_integral_detail_viewpager);
        // With only two pages, this keeps both fragments attached, so refreshFragments reaches
        // both.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(new IntegralPagerAdapter(getSupportFragmentManager(), this));

        //自定义tab去掉左右padding
        //和自定义tab的宽度
        final TabLayout tabLayout = findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(viewPager);
        final int leftDip = 40;
        final int rightDip = 40;
        // Queued on the UI thread so it runs after initViews returns and the tab views exist.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                EnioyIntegralDetailActivity.this.setTabPadding(tabLayout, leftDip, rightDip);
            }
        });
    }

    public void setTabPadding(TabLayout tabLayout, int leftDip, int rightDip) {

        Class<?> tabLayoutClass = tabLayout.getClass();
        Field tabStrip = null;
        try {
            // Reads TabLayout's private tab strip by reflection. getDeclaredField only looks at
            // the exact runtime class, and any failure leaves the tabs unchanged.
            tabStrip = tabLayoutClass.getDeclaredField("mTabStrip");
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }

        if (tabStrip == null) {
            return;
        }

        tabStrip.setAccessible(true);
        LinearLayout llTab = null;
        try {
            llTab = (LinearLayout) tabStrip.get(tabLayout);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        if (llTab == null) {
            return;
        }

        // dp to px using system metrics. For example, 40dp at density 2 gives 80px.
        int left = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, leftDip, Resources.getSystem().getDisplayMetrics());
        int right = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, rightDip, Resources.getSystem().getDisplayMetrics());

        for (int i = 0; i < llTab.getChildCount(); i++) {
            View child = llTab.getChildAt(i);
            child.setPadding(0, 0, 0, 0);
            // Width 0 with weight 1 splits the strip equally among the tabs, and each tab gets the
            // dp margins on both sides.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
            params.leftMargin = left;
            params.rightMargin = right;
            child.setLayoutParams(params);
        }
    }

    class IntegralPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Resolved when the adapter is created. The order matches the fragments list: daily first,
         * balance second.
         */
        private String[] titles = {EnioyIntegralDetailActivity.this.getString(R.string.str_every_day_enjoy), EnioyIntegralDetailActivity.this.getString(R.string.str_enjoy_integral_convert_yu_e)};

        public IntegralPagerAdapter(FragmentManager fm, Context context) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Fixed at 2, matching the two fragments added in initData.
            return 2;
        }

        @Override
        public Fragment getItem(int i) {
            return fragments.get(i);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After a recreation the pager shows the restored fragments, not the new ones from
            // getItem, so refreshFragments must reach those.
            Object item = super.instantiateItem(container, position);
            if (position == 0) {
                everyDayFragment = (EveryDayEnjoyFragment) item;
            } else {
                enjoyIntegralFragment = (EnjoyIntegralFragment) item;
            }
            return item;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager rebuild every page whenever the adapter is notified of
            // a change.
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }
    }

    /**
     * Sets the image and the enabled state together. A disabled ImageView does not run its click
     * listener, so a dimmed arrow does nothing.
     */
    protected void setArrow(ImageView imageView, int drawable, boolean enabled) {
        imageView.setImageResource(drawable);
        imageView.setEnabled(enabled);
    }

    @Override
    public void initData() {
        // Converts milliseconds to seconds for formatUnixTime and formats the result as
        // "yyyy-MM-dd".
        currentDate = DateUtil.formatUnixTime(System.currentTimeMillis() / 1000, "yyyy-MM-dd");
        Object integral = PrefsUtil.getValue(this, "integral");
        totalIntegral = StringUtil.toFloat(integral);
        year = currentDate.substring(0, 4);

        // Removes a leading zero for display, so "07" becomes "7". The fragments still get the
        // padded "07" below.
        String subMonth = currentDate.substring(5, 7);
        if (subMonth.startsWith("0")) {
            month = currentDate.substring(6, 7);
        } else {
            month = currentDate.substring(5, 7);
        }

        maxYear = Integer.parseInt(year);
        maxMonth = Integer.parseInt(month);
        fragments = new ArrayList<Fragment>();
        // Both fragments start on the current month, in the same "yyyy-MM" form refreshFragments
        // uses later.
        everyDayFragment = EveryDayEnjoyFragment.newInstance(year + "-" + currentDate.substring(5, 7));
        enjoyIntegralFragment = EnjoyIntegralFragment.newInstance(year + "-" + currentDate.substring(5, 7));
        fragments.add(everyDayFragment);
        fragments.add(enjoyIntegralFragment);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews calls findViewById, and initData must fill year,
        // month and the fragments first.
        setContentView(R.layout.activity_enioy_integral_detail);
        this.initData();
        this.initViews();
    }
}
