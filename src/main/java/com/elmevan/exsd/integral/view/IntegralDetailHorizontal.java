/*
 * A horizontal scroll view that takes over a touch sequence only when a move is mainly sideways,
 * leaving mostly vertical moves to its children. onInterceptTouchEvent compares each event with
 * the previous one, using lastX and lastY, to make that choice. Each constructor builds a
 * GestureDetector with ScrollDirectionListener and turns off the fading edge.
 */
package com.elmevan.exsd.integral.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class IntegralDetailHorizontal extends HorizontalScrollView {

    public IntegralDetailHorizontal(Context context) {
        super(context);
        gestureDetector = new GestureDetector(context, new ScrollDirectionListener());
        setFadingEdgeLength(0);
    }

    public IntegralDetailHorizontal(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new ScrollDirectionListener());
        setFadingEdgeLength(0);
    }

    public IntegralDetailHorizontal(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        gestureDetector = new GestureDetector(context, new ScrollDirectionListener());
        setFadingEdgeLength(0);
    }

    /**
     * Assigned in every constructor. lastX and lastY hold the previous touch point and are updated
     * after each event.
     */
    private GestureDetector gestureDetector;
    private int lastX;
    private int lastY;

    // intercept only moves that are more horizontal than vertical
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercepted = false;
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                intercepted = false;
                lastX = x;
                lastY = y;
                // The down event is passed to the scroll view's own handling so it has the
                // gesture's start if it intercepts a later move.
                onTouchEvent(ev);
                break;
            }
            case MotionEvent.ACTION_MOVE:
                // The delta is measured from the previous event, not from the down point. For
                // example, a step of dx 8 and dy 3 is intercepted, while dx 2 and dy 6 is left to
                // the children.
                int deltaX = x - lastX;
                int deltaY = y - lastY;
                if (Math.abs(deltaX) > Math.abs(deltaY)) {
                    intercepted = true;
                } else {
                    intercepted = false;
                }
                break;
            case MotionEvent.ACTION_UP:
                intercepted = false;
                break;
            default:
                // Any other action, such as cancel or an extra pointer, is left to the children.
                intercepted = false;
        }
        lastX = x;
        lastY = y;
        return intercepted;
    }

    /**
     * Classifies a scroll step as horizontal when it moves more sideways than vertically and by
     * more than 10 pixels. For example, 12 by 5 counts as horizontal, and 8 by 2 does not.
     */
    class ScrollDirectionListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            boolean isHorizonScroll = Math.abs(distanceY) < Math.abs(distanceX) && Math.abs(distanceX) > 10;
            return isHorizonScroll;
        }
    }
}
