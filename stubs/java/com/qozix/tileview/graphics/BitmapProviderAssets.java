// Working replacement for TileView's BitmapProviderAssets (library not served here): the default provider, tiles read from assets.
package com.qozix.tileview.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.qozix.tileview.tiles.Tile;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/** The tile's data is an asset path pattern taking column then row, e.g. "tiles/x/%d_%d.png". */
public class BitmapProviderAssets implements BitmapProvider {

    @Override
    public Bitmap getBitmap(Tile tile, Context context) {
        // Non-string data throws here, unlike TileView, which returns null.
        String path = String.format(Locale.US, (String) tile.getData(), tile.getColumn(), tile.getRow());
        try (InputStream in = context.getAssets().open(path)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }
}
