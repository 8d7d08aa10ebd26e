/*
 * Maps an activity request code to an intent extra key name.
 */
package com.elmevan.exsd.business.activity.category;

import android.content.Context;

public class ExtraKeyProvider {

    private Context context;

    public ExtraKeyProvider(Context context) {
        this.context = context;
    }

    /**
     * 获取某一请求码对应的extra key
     * @param requestCode 请求码
     * @return 跳转的extra key
     */
    public String getExtraKey(int requestCode) {
        // Only request code 5 is known; any other code returns null, so callers must check the key
        // before using it.
        String extraKey = null;
        switch (requestCode) {
            case 5:
                extraKey = "type";
                break;
        }
        return extraKey;
    }
}
