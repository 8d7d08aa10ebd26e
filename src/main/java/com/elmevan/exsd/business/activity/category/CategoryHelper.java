/*
 * Maps business category ids to icon and label resources and builds display helpers for the
 * category screen. These are a scroll offset for a ListView, rounded translucent backgrounds whose
 * shade follows a 0 to 1 fraction, and a default ad list from a fixed title array. The context is
 * used only to convert the 14dp corner radius into pixels.
 */
package com.elmevan.exsd.business.activity.category;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ListView;

import com.elmevan.exsd.R;
import com.elmevan.exsd.business.vo.BusinessAdVo;
import com.elmevan.exsd.common.util.DeviceUtil;

import java.util.ArrayList;

/**
 * 分类辅助类
 */
public class CategoryHelper {

    private Context context;

    public CategoryHelper(Context context) {
        this.context = context;
    }

    /**
     * 根据分类id获取对应的图标
     *
     * @param type
     * @return
     */
    public int getCategoryIcon(int type) {
        // Ids with no case return 0; every id in categoryIds has a case here and in
        // getCategoryLabel.
        int icon = 0;
        switch (type) {
            case 1:
                icon = R.mipmap.business_icon_food;
                break;
            case 2:
                icon = R.mipmap.business_icon_entertainment;
                break;
            case 3:
                icon = R.mipmap.business_icon_hotel;
                break;
            case 11:
                icon = R.mipmap.business_icon_retail;
                break;
            case 8:
                icon = R.mipmap.business_icon_property;
                break;
            case 9:
                icon = R.mipmap.business_icon_car;
                break;
            case 4:
                icon = R.mipmap.business_icon_furniture;
                break;
            case 17:
                icon = R.mipmap.business_icon_more;
                break;
        }
        return icon;
    }

    /**
     * 获取某个Listview当前滚动位置的Y坐标
     *
     * @param listView 需要求值的listview
     * @return
     */
    public int getListScrollY(ListView listView) {
        // Only the first visible child is measured, so the result is exact only when every row has
        // its height; an empty list returns 0.
        View child = listView.getChildAt(0);
        if (child == null) {
            return 0;
        }
        int firstVisiblePosition = listView.getFirstVisiblePosition();
        int top = -child.getTop();
        // Example: first visible row 3, row height 100px and child top -40 give 3 * 100 + 40 =
        // 340.
        return firstVisiblePosition * child.getHeight() + top;
    }

    /**
     * 创建一个根据传入透明度生成的黑色背景
     *
     * @param alpha 背景的透明度（0~1）
     * @return GradientDrawable
     */
    public GradientDrawable createDarkBackground(float alpha) {
        int roundSize = DeviceUtil.dp2px(context, 14f);
        // A larger alpha lowers the opacity: 0 gives 102 of 255, 0.5 gives 51, and 1 gives fully
        // transparent black.
        int cc = (int) (102 - 102 * alpha);
        int bgColor = Color.argb(cc, 0x00, 0x00, 0x00);
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(bgColor);
        gradientDrawable.setCornerRadius(roundSize);
        return gradientDrawable;
    }

    /**
     * 创建一个根据传入透明度生成的白色背景
     *
     * @param alpha 背景的透明度（0~1）
     * @return GradientDrawable
     */
    public GradientDrawable createLightBackground(float alpha) {
        int roundSize = DeviceUtil.dp2px(context, 14f);
        // Here alpha darkens the grey instead of changing opacity: 0 gives 255 (white), 0.5 gives
        // 242, and 1 gives 229, while opacity stays at 153 from the integer math 765 / 5.
        int cc = (int) (255 * 1 - 26 * alpha);
        int bgColor = Color.argb(255 * 3 / 5, cc, cc, cc);
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(bgColor);
        gradientDrawable.setCornerRadius(roundSize);
        return gradientDrawable;
    }

    //商家推广标题
    public static String[] defaultAdTitles = new String[]{"商家推广"};

    /**
     * 构建默认的广告列表
     */
    public ArrayList<BusinessAdVo> buildAdList() {
        ArrayList<BusinessAdVo> adList = new ArrayList<>();
        // One entry per title, carrying only the title, so with the single default title the list
        // holds one item.
        for (int i = 0; i < defaultAdTitles.length; i++) {
            final BusinessAdVo businessAdVo = new BusinessAdVo();
            businessAdVo.setTitle(defaultAdTitles[i]);
            adList.add(businessAdVo);
        }
        return adList;
    }

    //分类ID
    public final Integer[] categoryIds = new Integer[]{1, 2, 3, 8, 9, 11, 4, 17};

    /**
     * Takes the same ids as getCategoryIcon but returns a string resource; unknown ids return 0.
     */
    public int getCategoryLabel(int type) {
        int labelId = 0;
        switch (type) {
            case 1:
                labelId = R.string.str_food;
                break;
            case 2:
                labelId = R.string.str_entertainment;
                break;
            case 3:
                labelId = R.string.str_hotel;
                break;
            case 11:
                labelId = R.string.str_retail;
                break;
            case 8:
                labelId = R.string.str_property;
                break;
            case 9:
                labelId = R.string.str_car;
                break;
            case 4:
                labelId = R.string.str_furniture;
                break;
            case 17:
                labelId = R.string.str_more;
                break;
        }
        return labelId;
    }
}
