/*
 * Shows a full-screen pager over a list of photo URLs or file paths, opened at a given index, with
 * a one-based current and total counter. onCreate reads the "photo" list and the "position" index
 * directly from the intent before initViews builds the pager. The nested adapter creates one
 * square image page per entry, and the page listener keeps the counter in step with the selected
 * page.
 */
package com.elmevan.exsd.business.activity;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elmevan.exsd.R;
import com.elmevan.exsd.common.activity.base.BaseActivity;
import com.elmevan.exsd.common.util.DeviceUtil;
import com.elmevan.exsd.common.util.ImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class ShowBigPhotoActivity extends BaseActivity {
    private ArrayList<String> photoList;
    private int position;


    @Override
    public void initViews() {
        final TextView tvCurrentPosition = findViewById(R.id.tv_current_position);
        // The counter is one-based, so index 0 displays "1".
        tvCurrentPosition.setText((position + 1) + "");
        ViewPager viewPager = findViewById(R.id.view_pager);
        PhotoPagerAdapter adapter = new PhotoPagerAdapter(photoList);
        viewPager.setAdapter(adapter);
        // Keeps up to four pages on each side of the current one alive, so swiping among nearby
        // photos does not rebuild their pages.
        viewPager.setOffscreenPageLimit(4);
        viewPager.setCurrentItem(position);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // This position parameter is the newly selected page index and shadows the field
                // of the same name.
                tvCurrentPosition.setText((position + 1) + "");
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        RelativeLayout topBar = findViewById(R.id.top_rll);
        // Resource 0 clears the top bar's background and the divider is hidden, so the bar sits
        // directly over the photos.
        topBar.setBackgroundResource(0);
        findViewById(R.id.v_divider).setVisibility(View.GONE);
        TextView tvTotalPosition = findViewById(R.id.tv_total_position);

        // photoList must be non-null here and in the adapter, since both call size on it.
        tvTotalPosition.setText(photoList.size() + "");
        TextView tvLeft = findViewById(R.id.tv_left);
        tvLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


    /**
     * Each page's key object is the inflated view itself, which is why isViewFromObject compares
     * by identity and destroyItem removes that same view.
     */
    class PhotoPagerAdapter extends PagerAdapter {
        private LayoutInflater inflater;
        private ArrayList<String> photos;

        public PhotoPagerAdapter(ArrayList<String> photos) {
            this.photos = photos;
            inflater = LayoutInflater.from(ShowBigPhotoActivity.this);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // The default reports every page as unchanged, so notifyDataSetChanged does not
            // rebuild pages that already exist.
            return super.getItemPosition(object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = inflater.inflate(R.layout.item_big_photo, null);
            ImageView ivBigphoto = view.findViewById(R.id.iv_product_picture);
            int deviceWidth = DeviceUtil.getScreenWidth(ShowBigPhotoActivity.this);
            // Each photo is shown as a square as wide as the screen.
            ivBigphoto.setLayoutParams(new LinearLayout.LayoutParams(deviceWidth, deviceWidth));
            // Entries containing "http" load through ImageLoader, and all others are decoded as
            // local file paths.
            if (photos.get(position).contains("http")) {
                ImageLoader.getInstance().displayImage(photos.get(position), ivBigphoto, ImageOptions.noPlaceholderOptions());
            } else {
                ivBigphoto.setImageBitmap(BitmapFactory.decodeFile(photos.get(position)));
            }
            container.addView(view);
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_big_photo);

        // These extras are read here, not in the empty initExtras; both fields must be set before
        // initViews runs.
        photoList = getIntent().getStringArrayListExtra("photo");

        position = getIntent().getIntExtra("position", -1);
        initExtras();
        initViews();
    }

    @Override
    public void initExtras() {

    }
}
