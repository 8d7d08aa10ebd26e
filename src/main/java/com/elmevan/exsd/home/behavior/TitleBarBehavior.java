/*
 * Collapses a profile header as a nested scroll view scrolls: it fades the id and change texts,
 * shrinks the avatar and header heights, then fades in the title bar color. onStartNestedScroll
 * looks up and caches the header views, and accepts only vertical scrolls. onNestedPreScroll then
 * attaches a scroll listener to a NestedScrollView target, and that listener calls updateByScroll
 * on every change. updateByScroll sets titleStartY, titleEndY and collapseDistance, which every
 * update helper reads. The cached views must therefore be set by onStartNestedScroll before the
 * listener first fires.
 */
package com.elmevan.exsd.home.behavior;

import android.content.Context;
import android.graphics.Color;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elmevan.exsd.R;
import com.elmevan.exsd.common.util.DeviceUtil;

public class TitleBarBehavior extends CoordinatorLayout.Behavior<View> {

    private static final String TAG = TitleBarBehavior.class.getSimpleName();

    private Context context;
    private int minAvatarSize;
    private int maxAvatarSize;
    private RelativeLayout topLayout;
    private LinearLayout headerLayout;
    private TextView titleView;
    private TextView changeView;
    private ImageView avatarView;  // 用户图片
    private TextView idView; // 用户数据
    /**
     * Full top layout height, 93dp. updateTopHeight takes away up to 43dp of it.
     */
    private int maxHeaderHeight;

    private float titleStartY; // 标题栏开始y
    private float titleEndY;  // 标题结束y

    /**
     * Recomputed on every scroll in updateByScroll. It is the divisor every size and alpha helper
     * uses to turn scroll distance into a fraction.
     */
    private float collapseDistance;

    private int avatarBaseSize;

    public TitleBarBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initDimens();
    }


    private void initDimens() {
        minAvatarSize = DeviceUtil.dp2px(context, 30.0F);// 图标缩小后的大小
        maxAvatarSize = DeviceUtil.dp2px(context, 44.0F); // 图标最大值
        avatarBaseSize = DeviceUtil.dp2px(context, 50.0F);  // 图标基础值
        maxHeaderHeight = DeviceUtil.dp2px(context, 93.0F); // 包含的区域范围变化
    }

    /**
     * 更新背景颜色
     */
    private void updateTitleBackground(float headerHeight) {

        // titleStartY minus titleEndY equals the height of the user data view.
        float titleMinHeight = (titleStartY - titleEndY); // 计算出有差值

        float minus = headerHeight - titleEndY;

        float result = minus > titleMinHeight ? titleMinHeight : minus;

        // Example: titleMinHeight 100 and headerHeight 40 above titleEndY give result 40, so alpha
        // is 255 * 40 / 100 = 102. Capping result at titleMinHeight keeps alpha at most 255.
        int colorValue = (int) (255.0 * (int) result / titleMinHeight);

        // The RGB stays fixed and only alpha changes, so the bar fades in over the content.
        int color = Color.argb(colorValue, 4, 125, 203);
        topLayout.setBackgroundColor(color);
    }

    /**
     * 更新文本颜色
     */
    private void updateTitleTextColor(float headerHeight) {
        float titleMinHeight = (titleStartY - titleEndY); // 计算出有差值

        float minus = headerHeight - titleEndY;

        float result = minus > titleMinHeight ? titleMinHeight : minus;

        int colorValue = (int) (255.0 * (int) result / titleMinHeight);
        // White text using the same alpha formula as updateTitleBackground, so text and background
        // fade in together.
        int color = Color.argb(colorValue, 0xff, 255, 255);
        titleView.setTextColor(color);
    }


    /**
     * 更新头部布局高度
     */
    private void updateHeaderLayout(float headerHeight) {
        float height = headerHeight;
        if (height > collapseDistance) {
            height = collapseDistance;
        }

        float maxSize = DeviceUtil.dp2px(context, 73.0F);
        // Example: height 0 gives 73dp, and height equal to collapseDistance gives 30dp. Halfway
        // gives 73 - 21.5 = 51.5dp, truncated to whole pixels.
        int layoutHeight = (int) (maxSize - height / collapseDistance * DeviceUtil.dp2px(context, 43.0F));

        // Fresh params replace whatever params headerLayout had before, so width becomes
        // wrap_content and any earlier rules are dropped.
        RelativeLayout.LayoutParams titleLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, layoutHeight);

        headerLayout.setLayoutParams(titleLayoutParams);

    }


    /**
     * 显示隐藏id文本
     */
    private void updateIdAlpha(float height) {
        if (height < collapseDistance) {
            // Alpha falls linearly from 1 at height 0 to 0 at collapseDistance. For example, 25
            // out of 100 gives 0.75.
            idView.setAlpha((collapseDistance - height) / collapseDistance);
            idView.setVisibility(View.VISIBLE);
        } else {
            idView.setAlpha(0);
            idView.setVisibility(View.INVISIBLE);
        }
    }

    private void updateTopHeight(float headerHeight) {
        float height = headerHeight;
        if (height > collapseDistance) {
            height = collapseDistance;
        }
        // Same fraction as updateHeaderLayout, taking the top area from 93dp down to 50dp.
        int topHeight = (int) (maxHeaderHeight - (height / collapseDistance) * DeviceUtil.dp2px(context, 43.0F));


        ViewGroup.LayoutParams topLayoutParams = topLayout.getLayoutParams();
        // Changes the height on the existing params object in place instead of creating a new one.
        topLayoutParams.height = topHeight;
    }


    /**
     * 更新头像大小
     */
    private void updateAvatar(float headerHeight) {

        float height = headerHeight;

        if (height > collapseDistance) {
            height = collapseDistance;
        }
        // Example with 44dp and 30dp: height 0 gives 44dp, half of collapseDistance gives 37dp,
        // and full collapse gives 30dp. The check below stops rounding from going under the
        // minimum.
        int size = (int) (maxAvatarSize - ((height / collapseDistance) * (maxAvatarSize - minAvatarSize)));
        if (size <= minAvatarSize) {
            size = minAvatarSize;
        }
        // LinearLayout params, matching the LinearLayout type of headerLayout, which contains the
        // avatar.
        LinearLayout.LayoutParams avatarLayoutParams = new LinearLayout.LayoutParams(size, size);
        avatarView.setLayoutParams(avatarLayoutParams);
    }


    /**
     * 改變title行的按鈕显示
     */
    private void updateChangeAlpha(float height) {
        // A view set to GONE elsewhere is left alone, so scrolling never brings it back.
        if (changeView.getVisibility() != View.GONE) {
            if (height < collapseDistance) {
                changeView.setAlpha((collapseDistance - height) / collapseDistance);
                changeView.setVisibility(View.VISIBLE);
            } else {
                changeView.setAlpha(0);
                changeView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * 根据滚动位置更新标题栏
     */
    private void updateByScroll(View child) {

        // child here is the NestedScrollView passed from the listener, so both the lookup and
        // getScrollY refer to that scroll view.
        View userDataView = child.findViewById(R.id.lly_user_data);
        titleStartY = userDataView.getY();

        // Example: user data view at y 300 with height 100 gives titleEndY 200, and
        // collapseDistance becomes 100 after truncation.
        titleEndY = titleStartY - userDataView.getHeight();
        float headerHeight;
        float offset = titleEndY / 2.0f;
        collapseDistance = (int) offset;

        headerHeight = child.getScrollY();
        // First phase: only the id text fades, and the other elements are held at their expanded
        // state by passing 0.
        if (headerHeight <= collapseDistance) {
            updateIdAlpha(headerHeight);
            updateTopHeight(0);
            updateHeaderLayout(0);
            updateAvatar(0);
            updateChangeAlpha(0);
        } else {
            updateIdAlpha(collapseDistance);
            // Second phase: distance is rebased past collapseDistance. Example: scroll 150 with
            // collapseDistance 100 gives 50 to the shrink helpers.
            headerHeight = headerHeight - collapseDistance;

            updateTopHeight(headerHeight);
            updateHeaderLayout(headerHeight);
            updateAvatar(headerHeight);
            updateChangeAlpha(headerHeight);
        }

        // Below titleEndY the helpers get titleEndY itself, which makes minus 0 and alpha 0, so
        // the bar stays transparent.
        if (headerHeight > titleEndY) {
            updateTitleBackground(headerHeight);
            updateTitleTextColor(headerHeight);
        } else {
            updateTitleBackground(titleEndY);
            updateTitleTextColor(titleEndY);
        }

    }


    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, View child, View directTargetChild, View target, int nestedScrollAxes) {
        // Looks the views up again at the start of every nested scroll, so the update helpers
        // always work on the current layout.
        topLayout = child.findViewById(R.id.top_rll);
        headerLayout = topLayout.findViewById(R.id.rll_header);
        titleView = topLayout.findViewById(R.id.tv_title);
        changeView = topLayout.findViewById(R.id.tv_change);
        avatarView = headerLayout.findViewById(R.id.iv_header);
        idView = headerLayout.findViewById(R.id.tv_id);
        return nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL;
    }


    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, View child, View target, int dx, int dy, int[] consumed) {
        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed);
        // Runs on every pre-scroll and replaces the scroll view's single listener each time. Only
        // NestedScrollView targets drive the animation.
        if (target instanceof NestedScrollView) {
            ((NestedScrollView) target).setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
                @Override
                public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {

                    updateByScroll(v);

                }
            });
        }

    }


}
