/*
 * ScrollView that tracks whether a finger is down, records the deltas of the latest overScrollBy
 * call, and hands those deltas to an OverScrolledListener when a touch-driven scroll is clamped at
 * an edge. ScrollChangedListener and its setter carry no behaviour.
 */
package com.dordafen.metro;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

/**
 * Scrollview that dispatches events on overscrolling
 */
public class MyScrollView extends ScrollView {

    private int lastOverScrollX;
    private int lastOverScrollY;
    private OverScrolledListener overScrolledListener;

    /**
     * Set on ACTION_DOWN and cleared on ACTION_UP or ACTION_CANCEL; moves leave it unchanged.
     */
    boolean touchActive;

    public MyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTouchListener();
    }

    void initTouchListener() {
        // This installs the view's own touch listener, so a later setOnTouchListener call would
        // replace it and stop touchActive from updating.
        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        touchActive = true;
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        touchActive = false;
                        break;
                    }
                }
                // Returning false leaves the event unconsumed, so ScrollView still handles the
                // touch and scrolls.
                return false;
            }
        });
    }

    // Interfaces
    public interface OverScrolledListener {
        void onOverScrolled2(ScrollView scrollView, int x, int y,
                             boolean clampedX, boolean clampedY);
    }

    public interface ScrollChangedListener {
    }

    public void setOnOverScrolledListener(OverScrolledListener l) {
        overScrolledListener = l;
    }

    public OverScrolledListener getOnOverScrolledListener() {
        return overScrolledListener;
    }

    public void setOnScrollChangedListener(ScrollChangedListener listener) {
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY,
                                  boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);

        // Only reports while a finger is down and only when an axis was clamped, so over-scroll
        // from a fling after release is not passed on.
        if (this.touchActive && this.overScrolledListener != null &&
                (clampedX || clampedY)) {
            // x and y are the deltas saved in overScrollBy, i.e. the requested scroll step, not
            // the scroll position.
            overScrolledListener.onOverScrolled2(this, lastOverScrollX, lastOverScrollY,
                    clampedX, clampedY);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY,
                                   int scrollX, int scrollY, int scrollRangeX, int scrollRangeY,
                                   int maxOverScrollX, int maxOverScrollY,
                                   boolean isTouchEvent) {
        // View.overScrollBy calls onOverScrolled itself, so the deltas must be stored before
        // delegating to super.
        this.lastOverScrollX = deltaX;
        this.lastOverScrollY = deltaY;
        return super.overScrollBy(deltaX, deltaY,
                scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY,
                isTouchEvent);
    }
}
