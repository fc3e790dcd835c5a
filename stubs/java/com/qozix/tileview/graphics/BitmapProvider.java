// Working replacement for TileView's BitmapProvider (library not served here): makes the bitmap of one tile.
package com.qozix.tileview.graphics;

import android.content.Context;
import android.graphics.Bitmap;

import com.qozix.tileview.tiles.Tile;

/** Called on a background thread; may return null when there is no image. */
public interface BitmapProvider {
    Bitmap getBitmap(Tile tile, Context context);
}
