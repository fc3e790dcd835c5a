package com.dordafen.metro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.qozix.tileview.graphics.BitmapProvider;
import com.qozix.tileview.tiles.Tile;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Loads a scheme tile from the server. The detail level's data is a URL pattern taking the tile
 * column then row; a tile that cannot be loaded stays empty.
 */
public class TileBitmapProvider implements BitmapProvider {

    @Override
    public Bitmap getBitmap(Tile tile, Context context) {
        // Locale.US keeps ASCII digits in any device language: "%d_%d.png" with column 3, row 5
        // gives "3_5.png".
        String url = String.format(Locale.US, (String) tile.getData(), tile.getColumn(), tile.getRow());
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            return null;
        } finally {
            // Also runs after a failure.
            if (connection != null)
                connection.disconnect();
        }
    }
}
