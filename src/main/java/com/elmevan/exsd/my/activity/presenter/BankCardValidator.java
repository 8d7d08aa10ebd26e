/*
 * Checks the bank-card binding form one field at a time in a fixed order and stops at the first
 * failure. On a failure it passes that field's string resource and the stored context to
 * ToastUtil.show and returns false. It returns true only when account name, card number, city,
 * branch and mobile are all non-empty and the mobile passes StringUtil.isMobileNumber.
 */
package com.elmevan.exsd.my.activity.presenter;

import android.content.Context;
import android.text.TextUtils;

import com.elmevan.exsd.R;
import com.elmevan.exsd.common.util.StringUtil;
import com.elmevan.exsd.common.util.ToastUtil;

/**
 * 银行卡绑定表单校验器
 */
public class BankCardValidator {
    private Context context;

    public BankCardValidator(Context context) {
        this.context = context;
    }

    // bankName is accepted but not validated
    public boolean validateBankCard(String accountName, String cardNo, String bankName, String city,
                                     String branch, String mobile) {
        // TextUtils.isEmpty treats null and "" the same, so a null field gets the same message as
        // a blank one. Each call shows at most one message, for the earliest failing field in this
        // order.
        if (TextUtils.isEmpty(accountName)) {
            ToastUtil.show(context, R.string.str_bank_account_name_is_empty);
            return false;
        } else if (TextUtils.isEmpty(cardNo)) {
            ToastUtil.show(context, R.string.str_card_no_is_empty);
            return false;
        } else if (TextUtils.isEmpty(city)) {
            ToastUtil.show(context, R.string.str_banks_city_is_empty);
            return false;
        } else if (TextUtils.isEmpty(branch)) {
            ToastUtil.show(context, R.string.str_branch_is_empty);
            return false;
        } else if (TextUtils.isEmpty(mobile)) {
            ToastUtil.show(context, R.string.str_mobile_is_empty);
            return false;
        } else if (!StringUtil.isMobileNumber(mobile)) {
            ToastUtil.show(context, R.string.str_mobile_format_error);
            return false;
        }
        return true;
    }
}
