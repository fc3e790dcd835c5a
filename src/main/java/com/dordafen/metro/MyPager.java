/*
 * ViewPager that forwards each change of its scroll offset to one PagerScrollListener, passing the
 * new and the previous offsets.
 */
package com.dordafen.metro;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager that reports scroll position changes to a custom listener
 */
public class MyPager extends ViewPager {
    PagerScrollListener scrollListener;

    private int lastScrollX;
    private int lastScrollY;

    public MyPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        scrollListener = null;
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, y);

        // Compares with the offsets stored by the previous call, not with getScrollX, which
        // super.scrollTo has already changed; a call to the same spot reports nothing.
        int oldLastX = lastScrollX;
        int oldLastY = lastScrollY;

        if (oldLastX != x || oldLastY != y) {
            lastScrollX = x;
            lastScrollY = y;

            invalidate();

            // Called without a null check, so setCustomScrollChangeListener must run before the
            // pager first moves.
            scrollListener.onScrollChanged(this, lastScrollX, lastScrollY, oldLastX, oldLastY);

            // When awakenScrollBars schedules no redraw, a redraw on the next animation frame is
            // requested instead.
            if (!awakenScrollBars()) {
                postInvalidateOnAnimation();
            }

        }
    }

    // Interface
    public interface PagerScrollListener {
        void onScrollChanged(View scrollView, int x, int y, int oldlx, int oldly);
    }

    public void setCustomScrollChangeListener(PagerScrollListener l) {
        scrollListener = l;
    }
}
