/*
 * Shows four message lists as swipeable tabs under a title bar whose left button closes the
 * screen. onCreate must fill the fragment list before the view pager's adapter is built, because
 * the inner adapter reads that list from the outer activity. The adapter pairs tab i with
 * titles[i] and fragments.get(i).
 */
package com.elmevan.exsd.message.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.elmevan.exsd.R;
import com.elmevan.exsd.common.activity.base.BaseActivity;
import com.elmevan.exsd.message.fragment.MessageFragment;

import java.util.ArrayList;
import java.util.List;

public class MessageActivity extends BaseActivity {
    /**
     * Built in initData. Its order sets the tab order, so it must line up index for index with
     * titles in the adapter.
     */
    private List<MessageFragment> fragments;


    class MessagePagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Built from the outer activity's string resources when the adapter is constructed in
         * initViews, which runs after setContentView.
         */
        private String[] titles = new String[]{getString(R.string.str_all),
                getString(R.string.str_consume), getString(R.string.str_integral),
                getString(R.string.str_notice)};

        public MessagePagerAdapter(FragmentManager fm, Context context) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            // Must equal both the size of fragments and the length of titles. A larger value makes
            // getItem or getPageTitle throw IndexOutOfBoundsException.
            return 4;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager treat every page as changed, so notifyDataSetChanged
            // rebuilds all pages.
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_left:
                    goBack();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 返回
     */
    private void goBack() {
        finish();
    }

    @Override
    public void initViews() {
        ((TextView) findViewById(R.id.tv_title)).setText(getString(R.string.str_message));
        ((TextView) findViewById(R.id.tv_left)).setOnClickListener(clickListener);
        ViewPager viewPager=findViewById(R.id.viewPager);
        // With four pages, a limit of 4 keeps every tab alive once created, so switching tabs does
        // not recreate fragments.
        viewPager.setOffscreenPageLimit(4);
        MessagePagerAdapter adapter=new MessagePagerAdapter(getSupportFragmentManager(),this);
        viewPager.setAdapter(adapter);
        TabLayout tabLayout=findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public void initData() {
        fragments=new ArrayList<>();
        // Each argument passed to newInstance is matched to the title at the same index: all,
        // consume, integral, notice.
        fragments.add(MessageFragment.newInstance(4));
        fragments.add(MessageFragment.newInstance(2));
        fragments.add(MessageFragment.newInstance(3));
        fragments.add(MessageFragment.newInstance(1));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        // initData must run first because the adapter created in initViews reads fragments.
        initData();
        initViews();
    }

}
