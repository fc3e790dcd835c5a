// Working replacement for TileView's DetailLevel (library not served here): one scale with its tile data (e.g. a path pattern).
package com.qozix.tileview.detail;

public class DetailLevel {

    private final float mScale;
    private final Object mData;

    public DetailLevel(float scale, Object data) {
        mScale = scale;
        mData = data;
    }

    public float getScale() {
        return mScale;
    }

    public Object getData() {
        return mData;
    }
}
