/*
 * Turns a verification status code string into a localized message from string resources, using
 * the context passed at construction.
 */
package com.elmevan.exsd.my.activity.presenter;

import android.content.Context;

import com.elmevan.exsd.R;

/**
 * 认证状态映射器
 */
public class VerifyStatusMapper {
    private Context context;

    public VerifyStatusMapper(Context context) {
        this.context = context;
    }

    public String getVerifyStatusText(String verifyStatus) {
        String verifyInfo;
        // A switch on a String throws NullPointerException for null, so callers must pass a
        // non-null status. Any other value, including "" or "1", falls to default and returns the
        // unverified text.
        switch (verifyStatus) {
            case "2":
                verifyInfo = context.getString(R.string.str_verified);
                break;
            case "4":
                verifyInfo = context.getString(R.string.str_verifying);
                break;
            case "5":
                verifyInfo = context.getString(R.string.str_verify_failure);
                break;
            case "6":
                verifyInfo = context.getString(R.string.str_verify_upgrade);
                break;
            default:
                verifyInfo = context.getString(R.string.str_unverified);
                break;
        }
        return verifyInfo;
    }
}
