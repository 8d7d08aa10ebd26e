/*
 * Covers a content view with one of three status messages and lets a tap retry. A caller registers
 * the content view and listener through setLoadingView, then calls a show method, which hides the
 * content and shows this view. A tap hides only this view and calls the listener, leaving the
 * content's visibility unchanged.
 */
package com.elmevan.exsd.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elmevan.exsd.R;

/**
 * Shows the loading-failed, no-network or no-data state in place of a content view. Tapping it
 * hides it and calls the retry listener.
 */
public class LoadDataView extends FrameLayout {

    public interface RetryListener {
        void onRetry();
    }

    /**
     * Adds nothing to RetryListener.
     */
    public interface LoadDataViewListener extends RetryListener {
    }

    private View contentView;
    private RetryListener listener;
    private TextView statusText;
    private ViewGroup noDataContainer;

    public LoadDataView(Context context) {
        this(context, null);
    }

    public LoadDataView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.common_load_data_view, this);
        statusText = findViewById(R.id.tv_load_status);
        noDataContainer = findViewById(R.id.fly_no_data);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setVisibility(GONE);
                if (listener != null) {
                    listener.onRetry();
                }
            }
        });
    }

    public void setLoadingView(View contentView, RetryListener listener) {
        this.contentView = contentView;
        this.listener = listener;
    }

    /** A layout shown for the no-data state instead of the default text. */
    public void setNoDataLayout(int layoutRes) {
        // Earlier custom layouts are removed so that only the latest one is shown.
        noDataContainer.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutRes, noDataContainer);
    }

    public void showLoadFailed() {
        show(R.string.str_load_failed);
    }

    public void showNoNetwork() {
        show(R.string.str_load_no_network);
    }

    public void showNoData() {
        show(R.string.str_load_no_data);
        // show first resets the view to the text; if a custom no-data layout was set, it then
        // replaces the text.
        if (noDataContainer.getChildCount() > 0) {
            statusText.setVisibility(GONE);
            noDataContainer.setVisibility(VISIBLE);
        }
    }

    private void show(int textRes) {
        statusText.setText(textRes);
        statusText.setVisibility(VISIBLE);
        noDataContainer.setVisibility(GONE);
        // Null until setLoadingView is called; in that case only this view changes visibility.
        if (contentView != null) {
            contentView.setVisibility(GONE);
        }
        setVisibility(VISIBLE);
    }
}
