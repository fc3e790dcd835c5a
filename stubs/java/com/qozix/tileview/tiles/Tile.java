// Working replacement for TileView's Tile (library not served here): one 256x256 tile of a detail level and its bitmap.
package com.qozix.tileview.tiles;

import android.graphics.Bitmap;

import com.qozix.tileview.detail.DetailLevel;

public class Tile {

    public static final int SIZE = 256;

    private final int mColumn;
    private final int mRow;
    private final DetailLevel mDetailLevel;
    private Bitmap mBitmap;

    public Tile(int column, int row, DetailLevel detailLevel) {
        mColumn = column;
        mRow = row;
        mDetailLevel = detailLevel;
    }

    public int getColumn() {
        return mColumn;
    }

    public int getRow() {
        return mRow;
    }

    /** The detail level's data, as given to TileView.addDetailLevel. */
    public Object getData() {
        return mDetailLevel.getData();
    }

    public DetailLevel getDetailLevel() {
        return mDetailLevel;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
    }
}
