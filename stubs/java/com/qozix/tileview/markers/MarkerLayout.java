// Working replacement for TileView's MarkerLayout (library not served here): places unscaled views at scaled map positions.
package com.qozix.tileview.markers;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

/**
 * Laid out at the scaled map size; each marker's top left is (x * scale + anchorX * width,
 * y * scale + anchorY * height), x and y in map pixels at scale 1.
 */
public class MarkerLayout extends ViewGroup {

    public interface MarkerTapListener {
        void onMarkerTap(View view, int x, int y);
    }

    public static class LayoutParams extends ViewGroup.LayoutParams {
        public double x;
        public double y;
        public Float anchorX;
        public Float anchorY;

        public LayoutParams(double x, double y, Float anchorX, Float anchorY) {
            super(WRAP_CONTENT, WRAP_CONTENT);
            this.x = x;
            this.y = y;
            this.anchorX = anchorX;
            this.anchorY = anchorY;
        }
    }

    private float mScale = 1;
    private float mAnchorX;
    private float mAnchorY;
    private MarkerTapListener mMarkerTapListener;

    public MarkerLayout(Context context) {
        super(context);
        setClipChildren(false);
    }

    public void setScale(float scale) {
        mScale = scale;
        requestLayout();
    }

    public void setAnchors(float anchorX, float anchorY) {
        mAnchorX = anchorX;
        mAnchorY = anchorY;
        requestLayout();
    }

    public void setMarkerTapListener(MarkerTapListener listener) {
        mMarkerTapListener = listener;
    }

    public View addMarker(View view, double x, double y, Float anchorX, Float anchorY) {
        addView(view, new LayoutParams(x, y, anchorX, anchorY));
        return view;
    }

    /** x and y are relative to this layout; the topmost marker under them is reported. */
    public void processHit(int x, int y) {
        Rect hit = new Rect();
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            child.getHitRect(hit);
            if (child.getVisibility() == VISIBLE && hit.contains(x, y)) {
                if (mMarkerTapListener != null) {
                    mMarkerTapListener.onMarkerTap(child, x, y);
                }
                return;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams params = (LayoutParams) child.getLayoutParams();
            float anchorX = params.anchorX != null ? params.anchorX : mAnchorX;
            float anchorY = params.anchorY != null ? params.anchorY : mAnchorY;
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            int left = (int) (params.x * mScale + anchorX * w);
            int top = (int) (params.y * mScale + anchorY * h);
            child.layout(left, top, left + w, top + h);
        }
    }
}
