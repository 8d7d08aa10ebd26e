/*
 * Holds the checks for the account-security screens: phone plus code, changing the login password,
 * setting a new password, and setting a secondary password with a code. Every method walks its
 * fields in order. On the first failure it passes that field's string resource and the
 * construction-time context to ToastUtil.show and returns false; true means every check passed and
 * no message was shown. TextUtils.isEmpty treats blank and null alike, and each length or equals
 * call comes only after its field has been shown to be non-empty.
 */
package com.elmevan.exsd.my.activity.presenter;

import android.content.Context;
import android.text.TextUtils;

import com.elmevan.exsd.R;
import com.elmevan.exsd.common.util.StringUtil;
import com.elmevan.exsd.common.util.ToastUtil;

/**
 * 安全验证表单校验器
 */
public class SecurityFormValidator {
    private Context context;

    public SecurityFormValidator(Context context) {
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

    public boolean validateMobileAndCode(String mobile, String code) {
        if (TextUtils.isEmpty(mobile)) {
            ToastUtil.show(context, R.string.str_mobile_is_empty);
            return false;
        } else if (!StringUtil.isMobileNumber(mobile)) {
            ToastUtil.show(context, R.string.str_mobile_format_error);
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

    /**
     * The order of the rules matters. Old and new must each have at least 6 characters before they
     * are compared, and the new password must differ from the old one before the repeat entry is
     * checked. So entering the old password as the new one reports the same-password message, not
     * a mismatch.
     */
    public boolean validateChangePassword(String oldPassword, String newPassword, String newPasswordAgain) {
        if (TextUtils.isEmpty(oldPassword)) {
            ToastUtil.show(context, R.string.str_old_pwd_is_empty);
            return false;
        } else if (oldPassword.length() < 6) {
            ToastUtil.show(context, R.string.str_old_pwd_format_error);
            return false;
        } else if (TextUtils.isEmpty(newPassword)) {
            ToastUtil.show(context, R.string.str_new_pwd_is_empty);
            return false;
        } else if (newPassword.length() < 6) {
            ToastUtil.show(context, R.string.str_new_pwd_format_error);
            return false;
        } else if (newPassword.equals(oldPassword)) {
            ToastUtil.show(context, R.string.str_old_new_pwd_is_same);
            return false;
        } else if (TextUtils.isEmpty(newPasswordAgain)) {
            ToastUtil.show(context, R.string.str_new_pwd_again_is_empty);
            return false;
        } else if (!newPassword.equals(newPasswordAgain)) {
            ToastUtil.show(context, R.string.str_new_pwd_again_is_error);
            return false;
        }
        return true;
    }

    /**
     * Applies the same rule as the code part of validateMobileAndCode: the code must be non-empty
     * and exactly 6 characters long.
     */
    public boolean validateCode(String code) {
        if (TextUtils.isEmpty(code)) {
            ToastUtil.show(context, R.string.str_code_is_empty);
            return false;
        } else if (code.length() != 6) {
            ToastUtil.show(context, R.string.str_code_format_error);
            return false;
        }
        return true;
    }

    /**
     * Matches the new-password part of validateChangePassword but takes no old password, so there
     * is no same-as-old check.
     */
    public boolean validateNewPassword(String newPassword, String newPasswordAgain) {
        if (TextUtils.isEmpty(newPassword)) {
            ToastUtil.show(context, R.string.str_new_pwd_is_empty);
            return false;
        } else if (newPassword.length() < 6) {
            ToastUtil.show(context, R.string.str_new_pwd_format_error);
            return false;
        } else if (TextUtils.isEmpty(newPasswordAgain)) {
            ToastUtil.show(context, R.string.str_new_pwd_again_is_empty);
            return false;
        } else if (!newPassword.equals(newPasswordAgain)) {
            ToastUtil.show(context, R.string.str_new_pwd_again_is_error);
            return false;
        }
        return true;
    }

    public boolean validateSecondaryPassword(String secondaryPwd, String secondaryPwdAgain, String code) {
        if (TextUtils.isEmpty(secondaryPwd)) {
            ToastUtil.show(context, R.string.str_secondary_pwd_is_empty);
            return false;
        } else if (secondaryPwd.length() < 6 || secondaryPwd.length() > 20) {
            ToastUtil.show(context, R.string.str_secondary_pwd_format_is_error);
            return false;
        } else if (TextUtils.isEmpty(secondaryPwdAgain)) {
            ToastUtil.show(context, R.string.str_secondary_pwd_again_is_empty);
            return false;
        } else if (!secondaryPwd.equals(secondaryPwdAgain)) {
            ToastUtil.show(context, R.string.str_secondary_pwd_again_is_error);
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
