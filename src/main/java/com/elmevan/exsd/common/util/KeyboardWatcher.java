/*
 * Listens to every global layout of the activity's window and compares the root height with the
 * visible frame. A gap of more than a quarter of the root height counts as the keyboard, and only
 * changes between shown and hidden reach the listener.
 */
package com.elmevan.exsd.common.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Reports the soft keyboard showing and hiding, with its height in pixels, on the UI thread.
 */
public class KeyboardWatcher {

    public interface KeyboardListener {
        void onKeyboardChanged(boolean shown, int keyboardHeight);
    }

    private final View rootView;
    private KeyboardListener listener;
    /**
     * Starts false, so a keyboard that is already up at the first layout is reported.
     */
    private boolean shown;

    public KeyboardWatcher(Activity activity) {
        rootView = activity.getWindow().getDecorView();
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect visible = new Rect();
                rootView.getWindowVisibleDisplayFrame(visible);
                int screenHeight = rootView.getRootView().getHeight();
                // With a 1920 px root and a visible bottom of 1100, the gap is 820, which is over
                // 480, so it reports shown with 820.
                int keyboardHeight = screenHeight - visible.bottom;
                boolean nowShown = keyboardHeight > screenHeight / 4;
                if (nowShown != shown) {
                    shown = nowShown;
                    if (listener != null) {
                        listener.onKeyboardChanged(shown, nowShown ? keyboardHeight : 0);
                    }
                }
            }
        });
    }

    public void setKeyboardListener(KeyboardListener listener) {
        this.listener = listener;
    }

    public void setListener(KeyboardListener listener) {
        setKeyboardListener(listener);
    }
}
