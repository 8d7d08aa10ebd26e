/*
 * Static lookups for the profile screens. One maps an avatar key to a drawable id, one maps a sex
 * number to a localized label, and one maps one status code string to another. Each method is a
 * plain switch that keeps no state.
 */
package com.elmevan.exsd.my.avatar;

import android.content.Context;

import com.elmevan.exsd.R;

/**
 * @Description: 个人中心模块帮助类
 */
public class AvatarHelper {

    /**
     * 通过头像编号获取对应头像资源
     *
     * @param type 头像编号
     * @return 对应头像资源
     */
    public static int avatarIconRes(String type) {
        // The match is exact and case-sensitive. Any unmatched key, such as "Boy01" or "", falls
        // to the default head icon. A null type throws NullPointerException, because a switch on a
        // null String does.
        int iconResId;
        switch (type) {
            case "boy01":
                iconResId = R.mipmap.common_icon_boy01;
                break;

            case "girl01":
                iconResId = R.mipmap.common_icon_girl01;
                break;

            case "boy02":
                iconResId = R.mipmap.common_icon_boy02;
                break;

            case "girl02":
                iconResId = R.mipmap.common_icon_girl02;
                break;

            case "boy03":
                iconResId = R.mipmap.common_icon_boy03;
                break;

            case "girl03":
                iconResId = R.mipmap.common_icon_girl03;
                break;

            case "boy04":
                iconResId = R.mipmap.common_icon_boy04;
                break;

            case "girl04":
                iconResId = R.mipmap.common_icon_girl04;
                break;

            case "boy05":
                iconResId = R.mipmap.common_icon_boy05;
                break;

            case "girl05":
                iconResId = R.mipmap.common_icon_girl05;
                break;

            default:
                iconResId = R.mipmap.common_icon_head_default;
                break;
        }
        return iconResId;
    }

    /**
     * 获取性别
     *
     * @param context 上下文
     * @param sex     性别 0:女 1:男
     * @return 性别标签
     */
    public static String getSexLabel(final Context context, final int sex) {
        // Only 0 and 1 are mapped. Any other value, for example 2, returns the empty string this
        // starts with.
        String sexStr = "";
        switch (sex) {
            case 0:
                sexStr = context.getString(R.string.str_nv);
                break;

            case 1:
                sexStr = context.getString(R.string.str_man);
                break;
        }
        return sexStr;
    }

    /**
     * 映射状态编码
     *
     * @param source 源编码
     * @return 映射后编码
     */
    public static String post2StatusCode(final String source) {
        // Starting from source means unmapped codes pass through unchanged: "7" returns "7". "2"
        // maps to itself, while "0" becomes "1" and "1" becomes "4". A null source throws
        // NullPointerException at the switch.
        String status = source;
        switch (source) {
            case "0":
                status = "1";
                break;

            case "1":
                status = "4";
                break;

            case "2":
                status = "2";
                break;

            case "3":
                status = "5";
                break;

            case "4":
                status = "6";
                break;
        }
        return status;
    }

}
