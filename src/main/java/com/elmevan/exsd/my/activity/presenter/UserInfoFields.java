/*
 * Maps a profile-field index from 0 to 4 (user name, email, birthday, sex, header) to a display
 * label, a field key, a preferences key and the value currently stored in preferences. All four
 * methods share this index order, so one field must use the same index across them. An index
 * outside 0 to 4 matches no case, and each method then returns null.
 */
package com.elmevan.exsd.my.activity.presenter;

import android.content.Context;

import com.elmevan.exsd.R;
import com.elmevan.exsd.common.util.PrefsUtil;
import com.elmevan.exsd.common.util.StringUtil;

/**
 * 用户资料字段映射器
 */
public class UserInfoFields {
    private Context context;

    public UserInfoFields(Context context) {
        this.context = context;
    }

    /**
     * Labels are read from string resources through the context, so they follow the app's current
     * locale.
     */
    public String getFieldLabel(int index) {
        String textLabel = null;
        switch (index) {
            case 0:
                textLabel = context.getString(R.string.str_user_name);
                break;
            case 1:
                textLabel = context.getString(R.string.str_email);
                break;
            case 2:
                textLabel = context.getString(R.string.str_birthday);
                break;
            case 3:
                textLabel = context.getString(R.string.str_sex);
                break;
            case 4:
                textLabel = context.getString(R.string.str_header);
                break;
        }
        return textLabel;
    }

    /**
     * At indexes 2 and 4 this returns a different string from getPrefsKey, so the two methods are
     * not interchangeable.
     */
    public String getFieldKey(int index) {
        String key = null;
        switch (index) {
            case 0:
                key = "userName";
                break;
            case 1:
                key = "email";
                break;
            case 2:
                key = "brithday";
                break;
            case 3:
                key = "sex";
                break;
            case 4:
                key = "picPath";
                break;
        }
        return key;
    }

    public String getPrefsKey(int index) {
        String key = null;
        switch (index) {
            case 0:
                key = "userName";
                break;
            case 1:
                key = "email";
                break;
            case 2:
                key = "birthday";
                break;
            case 3:
                key = "sex";
                break;
            case 4:
                key = "logoImg";
                break;
        }
        return key;
    }

    /**
     * Reads preferences with the same keys that getPrefsKey returns, so a key changed in one
     * method must be changed in the other as well. Each raw read passes through StringUtil.toStr
     * before it is returned.
     */
    public String getStoredFieldValue(int index) {
        String value = null;
        switch (index) {
            case 0:
                value = StringUtil.toStr(PrefsUtil.getString(context, "userName"));
                break;
            case 1:
                value = StringUtil.toStr(PrefsUtil.getString(context, "email"));
                break;
            case 2:
                value = StringUtil.toStr(PrefsUtil.getString(context, "birthday"));
                break;
            case 3:
                value = StringUtil.toStr(PrefsUtil.getString(context, "sex"));
                break;
            case 4:
                value = StringUtil.toStr(PrefsUtil.getString(context, "logoImg"));
                break;
        }
        return value;
    }
}
