/*
 * Lists one shop's products in four tabs (checking, selling, sold out, check failed), each backed
 * by a fragment in a ViewPager linked to a TabLayout. onCreate reads the shop id from the
 * "shopsId" extra, and initData creates or recovers the four fragments. initViews runs after that
 * because it dereferences those fragments. Selecting a page reloads that fragment from page 1 and
 * takes the other list fragments out of manage mode. The selling, sold and check-failed fragments
 * report entering manage mode through a listener that swaps the back button for a finish button
 * and stores managingStatus. Tapping finish uses that value to leave manage mode in the matching
 * fragment.
 */
package com.elmevan.exsd.business.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmevan.exsd.R;
import com.elmevan.exsd.business.fragment.ProductCheckFailFragment;
import com.elmevan.exsd.business.fragment.ProductCheckFragment;
import com.elmevan.exsd.business.fragment.ProductSelledFragment;
import com.elmevan.exsd.business.fragment.ProductSellingFragment;
import com.elmevan.exsd.common.activity.base.BaseActivity;
import com.elmevan.exsd.common.util.Logger;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class BusinessProductListActivity extends BaseActivity {

    private TextView titleView;
    private TextView backView;
    private TextView rightView;

    /**
     * Page order of the pager; it must match the order of the titles in ProductPagerAdapter.
     */
    private ArrayList<Fragment> fragments;
    private ProductCheckFragment checkFragment;
    private ProductSellingFragment sellingFragment;
    private ProductSelledFragment soldFragment;
    private ProductCheckFailFragment checkFailFragment;
    private int shopId;
    /**
     * Status from the last onManagerClick; "3" maps to the selling fragment, "1" to the sold
     * fragment and "4" to the check-failed fragment. It stays null until a fragment enters manage
     * mode.
     */
    private String managingStatus;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.tv_left:
                    goBack();
                    break;
                case R.id.tv_right:
                    onRightButtonClick();
                    break;
                default:
                    break;
            }
        }
    };


    private void onRightButtonClick() {
        // Any status other than the three handled leaves the title bar unchanged.
        if (managingStatus.equals("3")) {
            leaveSellingManage();

        } else if (managingStatus.equals("1")) {
            leaveSoldManage();

        } else if (managingStatus.equals("4")) {
            leaveCheckFailManage();
        }
    }

    /**
     * Undoes manage mode on one fragment: shows its manage button, hides its manage layout, turns
     * off adapter manage mode and puts back the back button in place of finish.
     */
    private void leaveSellingManage() {
        sellingFragment.managerButton.setVisibility(View.VISIBLE);
        sellingFragment.managerLayout.setVisibility(View.GONE);
        sellingFragment.productAdapter.setManaging(false);
        backView.setVisibility(View.VISIBLE);
        rightView.setVisibility(View.GONE);
    }

    private void leaveSoldManage() {
        soldFragment.managerButton.setVisibility(View.VISIBLE);
        // The sold and check-failed fragments use managerProductLayout where the selling fragment
        // uses managerLayout.
        soldFragment.managerProductLayout.setVisibility(View.GONE);
        soldFragment.adapter.setManaging(false);
        backView.setVisibility(View.VISIBLE);
        rightView.setVisibility(View.GONE);
    }

    private void leaveCheckFailManage() {
        checkFailFragment.managerButton.setVisibility(View.VISIBLE);
        checkFailFragment.managerProductLayout.setVisibility(View.GONE);
        checkFailFragment.adapter.setManaging(false);
        backView.setVisibility(View.VISIBLE);
        rightView.setVisibility(View.GONE);
    }


    private void goBack() {
        finish();
    }

    public void initViews() {
        titleView = findViewById(R.id.tv_title);
        titleView.setText(getString(R.string.str_business_product_list));

        backView = findViewById(R.id.tv_left);
        backView.setOnClickListener(clickListener);

        rightView = findViewById(R.id.tv_right);
        rightView.setOnClickListener(clickListener);
        rightView.setText(getString(R.string.str_finish));

        ViewPager viewPager = findViewById(R.id.viewpager);
        // A limit of 4 on each side keeps all four pages alive once created, so the fragment
        // fields stay backed by live views.
        viewPager.setOffscreenPageLimit(4);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                switch (position){

                    case 0:
                        // Resetting currentPage to 1 before loadProducts makes every tab switch
                        // reload the list from the first page.
                        checkFragment.currentPage = 1;
                        checkFragment.loadProducts();
                        if (sellingFragment.managing) {
                            leaveSellingManage();
                        }
                        if (soldFragment.managing) {
                            leaveSoldManage();
                        }
                        if (checkFailFragment.managing) {
                            leaveCheckFailManage();
                        }
                        break;
                    case 1:

                        // The selected page's own manage mode is left alone; only the other two
                        // list fragments are checked.
                        sellingFragment.currentPage = 1;
                        sellingFragment.loadProducts();
                        if (soldFragment.managing) {
                            leaveSoldManage();
                        }
                        if (checkFailFragment.managing) {
                            leaveCheckFailManage();
                        }
                        break;
                    case 2:
                        soldFragment.currentPage = 1;
                        soldFragment.loadProducts();
                        if (sellingFragment.managing) {
                            leaveSellingManage();
                        }
                        if (checkFailFragment.managing) {
                            leaveCheckFailManage();
                        }
                        break;
                    case 3:
                        checkFailFragment.currentPage = 1;
                        checkFailFragment.loadProducts();
                        if (sellingFragment.managing) {
                            leaveSellingManage();
                        }
                        if (soldFragment.managing) {
                            leaveSoldManage();
                        }

                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        viewPager.setAdapter(new ProductPagerAdapter(getSupportFragmentManager(), this));
        final TabLayout tabLayout = findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(viewPager);
        // Posted so the padding change runs after the current setup work, once the tab strip holds
        // its tab views.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                setTabIndicatorPadding(tabLayout, 15, 15);
            }
        });

        // All three fragments use the same listener type and the same body; only the status each
        // one reports differs.
        sellingFragment.setManagerListener(new ProductSellingFragment.ManagerListener() {
            @Override
            public void onManagerClick(String status) {
                backView.setVisibility(View.GONE);
                rightView.setVisibility(View.VISIBLE);
                managingStatus = status;
            }
        });

        soldFragment.setManagerListener(new ProductSellingFragment.ManagerListener() {
            @Override
            public void onManagerClick(String status) {
                backView.setVisibility(View.GONE);
                rightView.setVisibility(View.VISIBLE);
                managingStatus = status;
            }
        });

        checkFailFragment.setManagerListener(new ProductSellingFragment.ManagerListener() {
            @Override
            public void onManagerClick(String status) {
                backView.setVisibility(View.GONE);
                rightView.setVisibility(View.VISIBLE);
                managingStatus = status;
            }
        });
    }

    public void setTabIndicatorPadding(TabLayout tabLayout, int leftDip, int rightDip) {
        Class<?> tabLayoutClass = tabLayout.getClass();

        // the tab views live in TabLayout's private mTabStrip field
        Field tabStrip = null;
        try {
            tabStrip = tabLayoutClass.getDeclaredField("mTabStrip");
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }

        if (tabStrip != null) {
            tabStrip.setAccessible(true);
            LinearLayout llTab = null;
            try {
                llTab = (LinearLayout) tabStrip.get(tabLayout);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            if (llTab != null) {
                // Dips become pixels with the system display metrics; for example, 15 dip at
                // density 2.0 gives 30 px.
                int left = (int) (TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, leftDip, Resources.getSystem().getDisplayMetrics()));
                int right = (int) (TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, rightDip, Resources.getSystem().getDisplayMetrics()));

                // Each tab loses its own padding and gets width 0 with weight 1, so the tabs share
                // the strip width equally, with the given side margins.
                for (int i = 0; i < llTab.getChildCount(); i++) {
                    View child = llTab.getChildAt(i);
                    child.setPadding(0, 0, 0, 0);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
                    params.leftMargin = left;
                    params.rightMargin = right;
                    child.setLayoutParams(params);
                }
            }
        }
    }

    public void initData() {
        fragments = new ArrayList<>();
        // Fresh instances are made first and then replaced by any fragment of the same type the
        // manager restored.
        checkFragment = ProductCheckFragment.newInstance(shopId);
        sellingFragment = ProductSellingFragment.newInstance(shopId);
        soldFragment = ProductSelledFragment.newInstance(shopId);
        checkFailFragment = ProductCheckFailFragment.newInstance(shopId);
        // After a recreation the pager shows the fragments the manager restored, so those are kept.
        for (Fragment restored : getSupportFragmentManager().getFragments()) {
            if (restored instanceof ProductCheckFragment) {
                checkFragment = (ProductCheckFragment) restored;
            } else if (restored instanceof ProductSellingFragment) {
                sellingFragment = (ProductSellingFragment) restored;
            } else if (restored instanceof ProductSelledFragment) {
                soldFragment = (ProductSelledFragment) restored;
            } else if (restored instanceof ProductCheckFailFragment) {
                checkFailFragment = (ProductCheckFailFragment) restored;
            }
        }
        // Adding in this fixed order ties positions 0–3 to checking, selling, sold out and check
        // failed, as onPageSelected assumes.
        fragments.add(checkFragment);
        fragments.add(sellingFragment);
        fragments.add(soldFragment);
        fragments.add(checkFailFragment);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_business_product_list);
        Intent intent = getIntent();
        // A missing extra gives shop id 0, which is passed to every fragment.
        shopId = intent.getIntExtra("shopsId", 0);
        Logger.info("product", "获取到的商家Id是     " + shopId);
        initData();
        initViews();
    }

    class ProductPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Titles are read once, when the adapter is built, and indexed by page position.
         */
        private String[] titles = {getString(R.string.str_product_checking),
                getString(R.string.str_product_selling),
                getString(R.string.str_product_sold_out),
                getString(R.string.str_product_check_fail),};

        public ProductPagerAdapter(FragmentManager fm, Context context) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE tells the pager that no existing page keeps its position, so each page
            // is rebuilt when the data set changes.
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            // Fixed at 4 to match both the fragments list and the titles array.
            return 4;
        }
    }
}
