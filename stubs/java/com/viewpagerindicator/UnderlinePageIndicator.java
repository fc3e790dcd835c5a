// Working replacement for ViewPagerIndicator's UnderlinePageIndicator on androidx's ViewPager (the served one needs the old support ViewPager).
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/** Draws a line under the current page's share of the width; it follows the pager as it scrolls. */
public class UnderlinePageIndicator extends View implements ViewPager.OnPageChangeListener {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager mViewPager;
    private boolean mFades = true;
    private int mCurrentPage;
    private float mPositionOffset;

    /**
     * Hides the line at once with alpha 0, where ViewPagerIndicator fades it out step by step.
     */
    private final Runnable mFader = new Runnable() {
        @Override
        public void run() {
            mPaint.setAlpha(0);
            invalidate();
        }
    };

    /**
     * Ignores attrs and fixes the colour, where ViewPagerIndicator reads colour and fade settings
     * from them.
     */
    public UnderlinePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(0xFF33B5E5);
    }

    /** When fading, the line shows while the pager moves and goes after it stops. */
    public void setFades(boolean fades) {
        mFades = fades;
        removeCallbacks(mFader);
        mPaint.setAlpha(255);
        if (fades) {
            postDelayed(mFader, 300);
        }
        invalidate();
    }

    /**
     * Accepts a pager with no adapter; ViewPagerIndicator throws IllegalStateException for one.
     */
    public void setViewPager(ViewPager viewPager) {
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(this);
        }
        mViewPager = viewPager;
        mViewPager.addOnPageChangeListener(this);
        mCurrentPage = viewPager.getCurrentItem();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mViewPager == null || mViewPager.getAdapter() == null || mViewPager.getAdapter().getCount() == 0) {
            return;
        }
        float pageWidth = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) mViewPager.getAdapter().getCount();
        float left = getPaddingLeft() + pageWidth * (mCurrentPage + mPositionOffset);
        canvas.drawRect(left, getPaddingTop(), left + pageWidth, getHeight() - getPaddingBottom(), mPaint);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        mCurrentPage = position;
        mPositionOffset = positionOffset;
        if (mFades) {
            removeCallbacks(mFader);
            mPaint.setAlpha(255);
            postDelayed(mFader, 300);
        }
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageSelected(int position) {
        mCurrentPage = position;
        mPositionOffset = 0;
        invalidate();
    }
}
