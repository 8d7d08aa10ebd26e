/*
 * Maps a consume record's status code to a localized description. The status string is turned into
 * an int, and codes 0 to 7 each pick a string resource from the Context. Any other code leaves the
 * result null, which callers must handle.
 */
package com.elmevan.exsd.consume.util;

import android.content.Context;
import android.text.TextUtils;

import com.elmevan.exsd.R;
import com.elmevan.exsd.common.util.StringUtil;
import com.elmevan.exsd.consume.vo.ConsumeVo;

/**
 * @description: 根据消费状态描述消费信息
 * @className: ConsumeStatusText
 */
public class ConsumeStatusText {
    public static String describeStatus(Context context, ConsumeVo consumeVo) {
        String descript = null;
        switch (StringUtil.toInt(consumeVo.getStatus())) {
            case 0://  0 ：未上传消费凭证,
                descript = context.getString(R.string.str_unupload_consume_certificate);
                break;
            case 1://  1 ：第一次消费凭证审核中,
                descript = context.getString(R.string.str_first_certificate_reviewing);
                break;
            case 2://  2 ：已注销,
                descript = context.getString(R.string.str_withdrawed);
                break;
            case 3://  3 ：第一次消费凭证审核失败,
            case 7://  7 ：消费汇款凭证审核失败
                // The voucher, not the code, picks the text here. Status 3 with a non-empty
                // voucher gets the remit failure message, and status 7 with a null or empty
                // voucher gets the first-certificate failure message.
                descript = !TextUtils.isEmpty(consumeVo.getTransferVoucher()) ? context.getString(R.string.str_remit_certificate_review_failure) : context.getString(R.string.str_first_certificate_review_failure);
                break;
            case 4://  4 ：未上传消费汇款凭证,
                descript = context.getString(R.string.str_unupload_remit_certificate);
                break;
            case 5://  5 ：最后凭证审核中,
                descript = context.getString(R.string.str_last_certificate_reviewing);
                break;
            case 6://  6 ：消费凭证审核通过
                descript = context.getString(R.string.str_remit_certificate_reviewing_success);
                break;
        }

        return descript;
    }
}
