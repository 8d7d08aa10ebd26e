/*
 * Validates the login form: mobile must be non-empty and pass StringUtil.isMobileNumber, then
 * password must be non-empty. The first failure shows its string resource through ToastUtil.show
 * and returns false.
 */
package com.elmevan.exsd.my.activity.presenter;

import android.content.Context;
import android.text.TextUtils;

import com.elmevan.exsd.R;
import com.elmevan.exsd.common.util.StringUtil;
import com.elmevan.exsd.common.util.ToastUtil;

/**
 * 登录表单校验器
 */
public class LoginValidator {
    private Context context;

    public LoginValidator(Context context) {
        this.context = context;
    }

    public boolean validateLogin(String mobile, String password) {
        if (TextUtils.isEmpty(mobile)) {
            ToastUtil.show(context, R.string.str_mobile_is_empty);
            return false;
        } else if (!StringUtil.isMobileNumber(mobile)) {
            ToastUtil.show(context, R.string.str_mobile_format_error);
            return false;
        } else if (TextUtils.isEmpty(password)) {
            ToastUtil.show(context, R.string.str_password_is_empty);
            return false;
        }
        return true;
    }
}
