/*
 * Starts StubServer and launches the app, then taps station 103's marker on the map and clicks the
 * scheme button. It checks that the started intent carries id "103". SchemeActivity is built from
 * that intent, and the test polls until the pixel at the TileView's centre has the colour
 * tileColour gives for the first tile's path. Finally it checks the title and the fitted scale.
 * Rendering views to a bitmap relies on the NATIVE graphics mode.
 */
package com.dordafen.metro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.dordafen.metro.kyiv.R;
import com.dordafen.stubserver.StubServer;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.qozix.tileview.TileView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The map's scheme button opens the station's tiled scheme, loaded from the server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StationSchemeTest {
    @Test
    public void schemeButtonShowsServerTiles() throws Exception {
        StubServer.start();
        MainIntroActivity activity = Screens.launch(true);
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.map);
        Screens.run(3000);
        MetroMapFragment map = Screens.fragment(activity.getSupportFragmentManager(), MetroMapFragment.class);
        // markersById is keyed by station id; the cast is needed to pass the stored value as a
        // Marker.
        map.infoMap.performMarkerClick((com.google.android.gms.maps.model.Marker) map.markersById.get("103"));
        Screens.run(500);
        activity.findViewById(R.id.schemeButton).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("103", intent.getStringExtra("id"));

        // visible() lays the views out; without it their sizes are zero, and Bitmap.createBitmap
        // throws on a zero width or height.
        SchemeActivity scheme = Robolectric.buildActivity(SchemeActivity.class, intent).setup().visible().get();
        TileView tiles = scheme.findViewById(R.id.tileview_id);
        // Tiles load from the server off the main thread, so an immediate check would see only the
        // background; Waits.until keeps polling until the colours match.
        Waits.until(() -> pixelAtCentre(scheme) == tileColour("/uploads/metro/schemes/103/250/0_0.jpg"));
        assertEquals("Tsentralna Ploshcha", scheme.getTitle().toString());
        // Fitted to the station's 2000 x 1344 scheme (its "sw" and "sh").
        assertEquals(Math.min(tiles.getWidth() / 2000f, tiles.getHeight() / 1344f), tiles.getScale(), 1e-4);
    }

    /**
     * Draws the whole decor view, so the sample is what the window shows. getLocationInWindow
     * turns the TileView's centre into window coordinates: a view at (0, 80) sized 480 x 720 is
     * sampled at (240, 440).
     */
    static int pixelAtCentre(SchemeActivity scheme) {
        View root = scheme.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        View tiles = scheme.findViewById(R.id.tileview_id);
        int[] at = new int[2];
        tiles.getLocationInWindow(at);
        return bitmap.getPixel(at[0] + tiles.getWidth() / 2, at[1] + tiles.getHeight() / 2);
    }

    /** The server stand-in's placeholder colour for an image path. */
    static int tileColour(String path) {
        // 0xA0 and 0x5F share no bits, so each channel is 0xA0 plus masked hash bits, from 0xA0 to
        // 0xFF, with alpha FF. For example, a low byte of 0x3C gives 0xBC.
        return 0xFFA0A0A0 | (path.hashCode() & 0x5F5F5F);
    }
}
