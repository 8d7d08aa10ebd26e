/*
 * Shows short toasts from plain text or from a string resource; the resource overload resolves the
 * id through the context and then uses the text overload.
 */
package com.elmevan.exsd.common.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Short toasts of a string resource id or a text (null shows nothing).
 */
public class ToastUtil {

    public static void show(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void show(Context context, int resId) {
        show(context, context.getString(resId));
    }
}
