/*
 * Maps numeric menu ids to icon and title resources, builds styled text for a contact tips string
 * and a money amount, and formats stored preference values for display. The two id arrays list
 * which menus each mode shows, and getIconRes and getTitleRes both cover the same ids, 1 to 12.
 * The Context given to the constructor is kept and used by buildContactTips and by the click spans
 * it creates, even after that method returns. getDetailValue takes its own Context instead and
 * reads values saved through PrefsUtil.
 */
package com.elmevan.exsd.home.activity.helper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;

import com.elmevan.exsd.R;
import com.elmevan.exsd.common.util.DeviceUtil;
import com.elmevan.exsd.common.util.PrefsUtil;
import com.elmevan.exsd.common.util.StringUtil;

/**
 * 我的界面栏目数据集合
 */

public class ConsumeHelper {

    /**
     * 栏目id
     */
    public final Integer[] businessMenuIds = new Integer[]{1, 3, 2,6,5,7,8,9};
    /**
     * Shares ids 5 to 9 with businessMenuIds and adds 4, 10 and 11. Id 12 has an icon and a title
     * but is in neither array.
     */
    public final Integer[] memberMenuIds= new Integer[]{4, 6, 5,7,8,9,10,11};

    /**
     * Used by buildContactTips, and later by PhoneLinkSpan when a link is clicked, so it has to
     * stay usable for as long as the built text is on screen.
     */
    private Context context;
    public ConsumeHelper(Context context){
        this.context=context;
    }


    /**
     * 获得图标
     */
    public int getIconRes(int menuId) {

        // Every branch below, default included, overwrites this start value. An unknown id such as
        // 13 therefore returns 0, not the records icon.
        int iconRes = R.mipmap.my_icon_cosume_records;

        // Ids 3 and 4 share the records icon but get different titles in getTitleRes.
        switch (menuId) {
            case 1:
                iconRes = R.mipmap.my_icon_cosume_checkin;
                break;
            case 2:
                iconRes = R.mipmap.my_icon_cosume_checkin_search;
                break;
            case 3:
                iconRes = R.mipmap.my_icon_cosume_records;
                break;
            case 4:
                iconRes = R.mipmap.my_icon_cosume_records;
                break;
            case 5:
                iconRes = R.mipmap.my_icon_integral_detail;
                break;
            case 6:
                iconRes = R.mipmap.my_icon_integral_operation;
                break;
            case 7:
                iconRes = R.mipmap.my_icon_fund_detail;
                break;
            case 8:
                iconRes = R.mipmap.my_icon_save_bank;
                break;
            case 9:
                iconRes = R.mipmap.my_icon_my_recommends;
                break;
            case 10:
                iconRes = R.mipmap.my_icon_upgrade_vip;
                break;
            case 11:
                iconRes = R.mipmap.my_icon_business_apply;
                break;
            case 12:
                iconRes = R.mipmap.my_icon_experience_g;
                break;
            default:
                iconRes = 0;
                break;
        }
        return iconRes;
    }

    /**
     * 获取标题
     */
    public int getTitleRes(int menuId) {
        // Stays 0 for any id outside 1 to 12, the same fallback getIconRes uses.
        int titleRes = 0;
        switch (menuId) {
            case 1:
                titleRes = R.string.str_consume_checkin;
                break;
            case 2:
                titleRes = R.string.str_consume_checkin_search;
                break;
            case 3:
                titleRes = R.string.str_consume_form;
                break;
            case 4:
                titleRes = R.string.str_consume_records;
                break;
            case 5:
                titleRes=R.string.str_integral_detail;
                break;
            case 6:
                titleRes = R.string.str_integral_operation;
                break;
            case 7:
                titleRes=R.string.str_fund_detail;
                break;
            case 8:
                titleRes = R.string.str_save_bank;
                break;
            case 9:
                titleRes = R.string.str_my_recommends;
                break;
            case 10:
                titleRes = R.string.str_upgrade_vip;
                break;
            case 11:
                titleRes = R.string.str_business_apply;
                break;
            case 12:
                titleRes = R.string.str_experience_g;
                break;
            default:
                break;
        }
        return titleRes;
    }

  /**
     * 构建联系咨询
     */
    public SpannableStringBuilder buildContactTips() {
        // Every span below is placed by finding a literal substring in this resource text, so the
        // text must contain each substring exactly as written here.
        String tips = context.getString(R.string.str_contact_tips);

        SpannableStringBuilder spannableString = new SpannableStringBuilder(tips);

        String telStr = "020-55501234";
        String tel = "4000000000";

        // index1 and end1 are reused further down for the time range span.
        int index1 = tips.indexOf(telStr);
        int end1 = index1 + telStr.length();
        // The "tel:" prefix sends this click to the dialer in PhoneLinkSpan.onClick. The two bare
        // numbers below have no prefix and go to DeviceUtil.startQqChat instead.
        spannableString.setSpan(new PhoneLinkSpan("tel:" + telStr), index1, end1,
                SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        int index2 = tips.indexOf(tel);
        int end2 = index2 + tel.length();
        spannableString.setSpan(new PhoneLinkSpan("tel:" + tel), index2, end2,
                SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Passed without the "tel:" prefix, so PhoneLinkSpan treats this value as a chat target.
        int index = tips.indexOf("100000001");
        spannableString.setSpan(new PhoneLinkSpan("100000001"), index, index + "100000001".length(),
                SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);

        int index00 = tips.indexOf("100000002");
        spannableString.setSpan(new PhoneLinkSpan("100000002"), index00, index00 + "100000002".length(),
                SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);


        // 时间部分字体颜色
        String time = "09:00 ― 18:00";
        // Reuses index1 and end1 from the first number, which are no longer needed.
        index1 = tips.indexOf(time);
        end1 = index1 + time.length();
        // Uses the same color as PhoneLinkSpan.updateDrawState, so the time range matches the
        // links.
        spannableString.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.color_5d646e)), index1, end1,
                SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);


        return spannableString;
    }
    /**
     * Non-static inner class, so onClick and updateDrawState can reach the outer context.
     */
    private class PhoneLinkSpan extends ClickableSpan {

        private String url;

        public PhoneLinkSpan(String url) {
            super();
            this.url = url;
        }

        @Override
        public void onClick(View widget) {

            // The prefix alone picks the action; any url not starting with "tel" goes to
            // startQqChat.
            if (url.startsWith("tel")) {
                //调用拨打电话服务
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                context.startActivity(intent);
            } else {
                //调用第三方应用
               DeviceUtil.startQqChat(context, url);
            }

        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Does not call super, so ClickableSpan's default link color and underline are not
            // applied. Only this color is set.
            ds.setColor(context.getResources().getColor(R.color.color_5d646e));
        }
    }

    /**
     * 构建最终消费金额
     */
    public SpannableStringBuilder buildStyledAmount(String symbol, String amount) {
        // Example: symbol "¥" and amount "12.50" give "¥12.50". The span runs from index 1 to 6,
        // so only the amount is drawn at 93% size and the symbol stays full size.
        String contentText = symbol + amount;
        SpannableStringBuilder spannable = new SpannableStringBuilder(contentText);
        spannable.setSpan(new RelativeSizeSpan(0.93f), symbol.length(), spannable.length(),
                SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    /**
     * 构建对应详情的值
     */
    public String getDetailValue(Context context, String key) {

        // Stays null for any key not listed, and the method returns that null.
        String s = null;
        switch (key) {
            case "yesterdayMoney":
               // Money and points keys go through formatAmount. The two proportion keys use
               // toPlainString instead.
               s = StringUtil.formatAmount(PrefsUtil.getValue(context, key));
                break;
            case "totalShareMoney":
                s = StringUtil.formatAmount(PrefsUtil.getValue(context, key));
                break;
            case "jeProportion":
                s = StringUtil.toPlainString(PrefsUtil.getValue(context, key));
                break;
            case "eProportion":
                s = StringUtil.toPlainString(PrefsUtil.getValue(context, key));
                break;
            case "businessNum":
                // The only key read with getInt and formatted as a count rather than an
                // amount.
                s = StringUtil.toPlainString(PrefsUtil.getInt(context, key));
                break;
            case "overMoney":
                s = StringUtil.formatAmount(PrefsUtil.getValue(context, key));
                break;
            case "freezeMoney":
                s = StringUtil.formatAmount(PrefsUtil.getValue(context, key));
                break;
            case "integralA":
                s = StringUtil.formatAmount(PrefsUtil.getValue(context, key));
                break;
            case "integralB":
                s = StringUtil.formatAmount(PrefsUtil.getValue(context, key));
                break;
            case "integral":
                s = StringUtil.formatAmount(PrefsUtil.getValue(context, key));
                break;
            default:
                break;
        }

        return s;

    }
}
