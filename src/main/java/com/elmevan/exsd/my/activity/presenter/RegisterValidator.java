/*
 * Validates the registration screen in two stages. validateMobile checks only the phone number.
 * validatePasswordAndCode repeats that check, then requires a password of at least 6 characters
 * and a code of exactly 6 characters. Each method stops at the first failure, shows that field's
 * string resource through ToastUtil.show with the stored context, and returns false.
 */
package com.elmevan.exsd.my.activity.presenter;

import android.content.Context;
import android.text.TextUtils;

import com.elmevan.exsd.R;
import com.elmevan.exsd.common.util.StringUtil;
import com.elmevan.exsd.common.util.ToastUtil;

/**
 * 注册表单校验器
 */
public class RegisterValidator {
    private Context context;

    public RegisterValidator(Context context) {
        this.context = context;
    }

    public boolean validateMobile(String mobile) {
        if (TextUtils.isEmpty(mobile)) {
            ToastUtil.show(context, R.string.str_mobile_is_empty);
            return false;
        } else if (!StringUtil.isMobileNumber(mobile)) {
            ToastUtil.show(context, R.string.str_mobile_format_error);
            return false;
        }
        return true;
    }

    public boolean validatePasswordAndCode(String mobile, String password, String code) {
        if (TextUtils.isEmpty(mobile)) {
            ToastUtil.show(context, R.string.str_mobile_is_empty);
            return false;
        } else if (!StringUtil.isMobileNumber(mobile)) {
            ToastUtil.show(context, R.string.str_mobile_format_error);
            return false;
        } else if (TextUtils.isEmpty(password)) {
            ToastUtil.show(context, R.string.str_password_is_empty);
            return false;
        } else if (password.length() < 6) {
            ToastUtil.show(context, R.string.str_password_format_error);
            return false;
        } else if (TextUtils.isEmpty(code)) {
            ToastUtil.show(context, R.string.str_code_is_empty);
            return false;
        } else if (code.length() != 6) {
            ToastUtil.show(context, R.string.str_code_format_error);
            return false;
        }
        return true;
    }
}
