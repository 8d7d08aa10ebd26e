// Stand-in for the com.aspsine.swipetoloadlayout library (not served by the registry), written for this app.
package com.aspsine.swipetoloadlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * Pull-to-refresh / load-more container around the child with id {@code swipe_target}.
 * States: idle, refreshing, loading more. setRefreshing(true) fires onRefresh and setLoadingMore(true)
 * fires onLoadMore, each only from idle and while enabled. A pull down at the top of the target
 * refreshes; reaching its end (scrolling or pulling up) loads more.
 */
public class SwipeToLoadLayout extends FrameLayout {

    private static final int IDLE = 0;
    private static final int REFRESHING = 1;
    private static final int LOADING_MORE = 2;

    private int status = IDLE;
    private boolean refreshEnabled = true;
    private boolean loadMoreEnabled = true;
    private OnRefreshListener refreshListener;
    private OnLoadMoreListener loadMoreListener;
    private View target;
    private float downY;
    private boolean pulled;
    private final int pullDistance;

    private final ViewTreeObserver.OnScrollChangedListener scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            View t = getTarget();
            // At the end after the user has scrolled the content (not merely content that fits).
            if (t != null && t.canScrollVertically(-1) && !t.canScrollVertically(1)) {
                setLoadingMore(true);
            }
        }
    };

    public SwipeToLoadLayout(Context context) {
        this(context, null);
    }

    public SwipeToLoadLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeToLoadLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        pullDistance = ViewConfiguration.get(context).getScaledTouchSlop() * 4;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
    }

    public void setRefreshEnabled(boolean enabled) {
        refreshEnabled = enabled;
    }

    public void setLoadMoreEnabled(boolean enabled) {
        loadMoreEnabled = enabled;
    }

    /**
     * Only the status flag changes here, and the listener fires; this stub draws no header or
     * footer and plays no animation, whereas the library moves its swipe_refresh_header and
     * swipe_load_more_footer views along with the pull and the state.
     */
    public void setRefreshing(boolean refreshing) {
        if (!refreshing) {
            if (status == REFRESHING) {
                status = IDLE;
            }
        } else if (refreshEnabled && status == IDLE) {
            status = REFRESHING;
            if (refreshListener != null) {
                refreshListener.onRefresh();
            }
        }
    }

    public void setLoadingMore(boolean loadingMore) {
        if (!loadingMore) {
            if (status == LOADING_MORE) {
                status = IDLE;
            }
        } else if (loadMoreEnabled && status == IDLE) {
            status = LOADING_MORE;
            if (loadMoreListener != null) {
                loadMoreListener.onLoadMore();
            }
        }
    }

    private View getTarget() {
        if (target == null) {
            int id = getResources().getIdentifier("swipe_target", "id", getContext().getPackageName());
            target = id == 0 ? null : findViewById(id);
        }
        return target;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnScrollChangedListener(scrollListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
        super.onDetachedFromWindow();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                pulled = false;
                break;
            case MotionEvent.ACTION_MOVE:
                View t = getTarget();
                float dy = ev.getY() - downY;
                if (!pulled && t != null) {
                    if (dy > pullDistance && !t.canScrollVertically(-1)) {
                        pulled = true;
                        setRefreshing(true);
                    } else if (dy < -pullDistance && !t.canScrollVertically(1)) {
                        pulled = true;
                        setLoadingMore(true);
                    }
                }
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }
}
