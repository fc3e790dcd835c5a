// Working replacement for TileView's ZoomPanLayout (library not served here): a drag, fling, pinch and double-tap zoom/pan container.
package com.qozix.tileview.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.qozix.tileview.markers.MarkerLayout;

import java.util.HashSet;

/**
 * Children are laid out at the base size (setSize) and drawn scaled from their top left corner;
 * a MarkerLayout child is laid out at the scaled size instead and places its markers itself.
 */
public class ZoomPanLayout extends ViewGroup implements GestureDetector.OnGestureListener,
        GestureDetector.OnDoubleTapListener, ScaleGestureDetector.OnScaleGestureListener {

    public enum MinimumScaleMode { FILL, FIT, NONE }

    public interface ZoomPanListener {
        enum Origination { DRAG, FLING, PINCH }
        void onPanBegin(int x, int y, Origination origin);
        void onPanUpdate(int x, int y, Origination origin);
        void onPanEnd(int x, int y, Origination origin);
        void onZoomBegin(float scale, Origination origin);
        void onZoomUpdate(float scale, Origination origin);
        void onZoomEnd(float scale, Origination origin);
    }

    protected int mBaseWidth;
    protected int mBaseHeight;
    protected float mScale = 1;
    protected ZoomPanListener.Origination mPanOrigination;
    private float mMinScale = 0;
    private float mMaxScale = 1;
    private MinimumScaleMode mMinimumScaleMode = MinimumScaleMode.FILL;
    private boolean mShouldLoopScale = true;
    private ZoomPanListener.Origination mZoomOrigination;
    private boolean mChildTookDown;
    private final HashSet<ZoomPanListener> mListeners = new HashSet<>();
    private final Scroller mScroller;
    private final GestureDetector mGestureDetector;
    private final ScaleGestureDetector mScaleGestureDetector;

    public ZoomPanLayout(Context context) {
        this(context, null);
    }

    public ZoomPanLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        setClipChildren(false);
        mScroller = new Scroller(context);
        mGestureDetector = new GestureDetector(context, this);
        mScaleGestureDetector = new ScaleGestureDetector(context, this);
    }

    public void setSize(int width, int height) {
        mBaseWidth = width;
        mBaseHeight = height;
        requestLayout();
    }

    public float getScale() {
        return mScale;
    }

    public void setScaleLimits(float min, float max) {
        mMinScale = min;
        mMaxScale = max;
        setScale(mScale);
    }

    public void setMinimumScaleMode(MinimumScaleMode mode) {
        mMinimumScaleMode = mode;
        setScale(mScale);
    }

    public void setShouldLoopScale(boolean shouldLoopScale) {
        mShouldLoopScale = shouldLoopScale;
    }

    public void addZoomPanListener(ZoomPanListener listener) {
        mListeners.add(listener);
    }

    /** Sets the scale keeping the point at the middle of the view in place. */
    public void setScale(float scale) {
        setScaleFromPosition(scale, getWidth() / 2, getHeight() / 2);
    }

    /** x and y are pixels at the current scale. */
    public void scrollToAndCenter(int x, int y) {
        mScroller.forceFinished(true);
        scrollTo(x - getWidth() / 2, y - getHeight() / 2);
    }

    /** x and y are pixels at the current scale. */
    public void slideToAndCenter(int x, int y) {
        mScroller.forceFinished(true);
        int dx = clampX(x - getWidth() / 2) - getScrollX();
        int dy = clampY(y - getHeight() / 2) - getScrollY();
        // startScroll is given no duration, so the slide takes the Scroller's default length,
        // while TileView's ZoomPanLayout slides over its own animation duration, which can be set.
        mScroller.startScroll(getScrollX(), getScrollY(), dx, dy);
        removeCallbacks(mScrollStep);
        postOnAnimation(mScrollStep);
    }

    protected void onScaleChanged(float scale, float previousScale) {
    }

    /** Called whenever what the view shows may have changed (scroll, scale, size, end of a pan). */
    protected void onViewportChanged() {
    }

    private float getEffectiveMinScale() {
        float min = mMinScale;
        if (getWidth() > 0 && getHeight() > 0 && mBaseWidth > 0 && mBaseHeight > 0) {
            float sx = getWidth() / (float) mBaseWidth;
            float sy = getHeight() / (float) mBaseHeight;
            if (mMinimumScaleMode == MinimumScaleMode.FIT) {
                min = Math.max(min, Math.min(sx, sy));
            } else if (mMinimumScaleMode == MinimumScaleMode.FILL) {
                min = Math.max(min, Math.max(sx, sy));
            }
        }
        return Math.min(min, mMaxScale);
    }

    private void setScaleFromPosition(float scale, int focusX, int focusY) {
        scale = Math.max(getEffectiveMinScale(), Math.min(scale, mMaxScale));
        if (scale == mScale) {
            return;
        }
        float previous = mScale;
        double contentX = previous > 0 ? (getScrollX() + focusX) / previous : 0;
        double contentY = previous > 0 ? (getScrollY() + focusY) / previous : 0;
        mScale = scale;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (!(child instanceof MarkerLayout)) {
                child.setScaleX(scale);
                child.setScaleY(scale);
            }
        }
        onScaleChanged(scale, previous);
        requestLayout();
        scrollTo((int) (contentX * scale) - focusX, (int) (contentY * scale) - focusY);
        for (ZoomPanListener listener : new HashSet<>(mListeners)) {
            listener.onZoomUpdate(scale, mZoomOrigination);
        }
        onViewportChanged();
    }

    private int clampX(int x) {
        int range = (int) (mBaseWidth * mScale) - getWidth();
        return range < 0 ? range / 2 : Math.max(0, Math.min(x, range));
    }

    private int clampY(int y) {
        int range = (int) (mBaseHeight * mScale) - getHeight();
        return range < 0 ? range / 2 : Math.max(0, Math.min(y, range));
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(clampX(x), clampY(y));
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        for (ZoomPanListener listener : new HashSet<>(mListeners)) {
            listener.onPanUpdate(l, t, mPanOrigination);
        }
        onViewportChanged();
    }

    /** Steps a slide or fling, one frame at a time. */
    private final Runnable mScrollStep = new Runnable() {
        @Override
        public void run() {
            if (mScroller.computeScrollOffset()) {
                scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
                postOnAnimation(this);
            } else if (mPanOrigination == ZoomPanListener.Origination.FLING) {
                endPan();
            }
        }
    };

    private void endPan() {
        ZoomPanListener.Origination origin = mPanOrigination;
        mPanOrigination = null;
        for (ZoomPanListener listener : new HashSet<>(mListeners)) {
            listener.onPanEnd(getScrollX(), getScrollY(), origin);
        }
        onViewportChanged();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            boolean scaled = child instanceof MarkerLayout;
            int w = scaled ? (int) (mBaseWidth * mScale) : mBaseWidth;
            int h = scaled ? (int) (mBaseHeight * mScale) : mBaseHeight;
            child.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (!(child instanceof MarkerLayout)) {
                child.setPivotX(0);
                child.setPivotY(0);
                child.setScaleX(mScale);
                child.setScaleY(mScale);
            }
            child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
        }
        scrollTo(getScrollX(), getScrollY());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        setScale(mScale);
        onViewportChanged();
    }

    /** Gestures are read here so pans and pinches work over children that take touches too. */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean childTook = super.dispatchTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mChildTookDown = childTook;
            mScroller.forceFinished(true);
            if (mPanOrigination == ZoomPanListener.Origination.FLING) {
                endPan();
            }
        }
        mScaleGestureDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                && mPanOrigination == ZoomPanListener.Origination.DRAG) {
            endPan();
        }
        return true;
    }

    /** Once a drag or pinch starts, children get a cancel instead of a click. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return mPanOrigination == ZoomPanListener.Origination.DRAG || mScaleGestureDetector.isInProgress();
    }

    /** Called for a tap that no child took; x and y are relative to the scaled content. */
    protected void onTap(int x, int y) {
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (mScaleGestureDetector.isInProgress()) {
            return false;
        }
        if (mPanOrigination != ZoomPanListener.Origination.DRAG) {
            mPanOrigination = ZoomPanListener.Origination.DRAG;
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            for (ZoomPanListener listener : new HashSet<>(mListeners)) {
                listener.onPanBegin(getScrollX(), getScrollY(), mPanOrigination);
            }
        }
        scrollBy((int) distanceX, (int) distanceY);
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (mScaleGestureDetector.isInProgress()) {
            return false;
        }
        if (mPanOrigination == ZoomPanListener.Origination.DRAG) {
            endPan();
        }
        mPanOrigination = ZoomPanListener.Origination.FLING;
        for (ZoomPanListener listener : new HashSet<>(mListeners)) {
            listener.onPanBegin(getScrollX(), getScrollY(), mPanOrigination);
        }
        int maxX = Math.max(0, (int) (mBaseWidth * mScale) - getWidth());
        int maxY = Math.max(0, (int) (mBaseHeight * mScale) - getHeight());
        mScroller.fling(getScrollX(), getScrollY(), (int) -velocityX, (int) -velocityY, 0, maxX, 0, maxY);
        removeCallbacks(mScrollStep);
        postOnAnimation(mScrollStep);
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        if (!mChildTookDown) {
            onTap((int) e.getX() + getScrollX(), (int) e.getY() + getScrollY());
        }
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        // Here a double tap doubles the scale, or with looping on and the maximum reached drops to
        // the effective minimum, and applies it in one step through setScaleFromPosition, which
        // fires only onZoomUpdate; TileView's ZoomPanLayout animates the double-tap zoom toward
        // the tap point instead.
        float scale = mScale * 2;
        if (mScale >= mMaxScale && mShouldLoopScale) {
            scale = getEffectiveMinScale();
        }
        setScaleFromPosition(scale, (int) e.getX(), (int) e.getY());
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        mZoomOrigination = ZoomPanListener.Origination.PINCH;
        for (ZoomPanListener listener : new HashSet<>(mListeners)) {
            listener.onZoomBegin(mScale, mZoomOrigination);
        }
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        setScaleFromPosition(mScale * detector.getScaleFactor(),
                (int) detector.getFocusX(), (int) detector.getFocusY());
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        for (ZoomPanListener listener : new HashSet<>(mListeners)) {
            listener.onZoomEnd(mScale, mZoomOrigination);
        }
        mZoomOrigination = null;
        onViewportChanged();
    }
}
