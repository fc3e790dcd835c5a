/*
 * Opens DiscovermoreActivity from the dashboard button using the intent that the click started,
 * and checks its TileView. There must be one marker per "map" entry in metroData, and the screen
 * centre must show a pixel from an asset tile, drawn with native graphics. Tapping a marker opens
 * a RouteBubbleView whose extra button starts a store link, or is hidden when the entry has no
 * "android" id.
 */
package com.dordafen.metro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.dordafen.metro.kyiv.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.qozix.tileview.TileView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The world map from asset tiles, a marker per "map" entry, a tap opens its bubble. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DiscoverMoreTest {
    DiscovermoreActivity screen;
    TileView map;

    /**
     * Taps the centre of marker number entry, turning its layout position into touch coordinates
     * by subtracting the map's scroll, then returns the bubble the tap opened.
     */
    RouteBubbleView tap(int entry) {
        View marker = map.getMarkerLayout().getChildAt(entry);
        float x = marker.getLeft() + marker.getWidth() / 2f - map.getScrollX();
        float y = marker.getTop() + marker.getHeight() / 2f - map.getScrollY();
        long now = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Down and up at the same point 50 ms apart count as a tap, not a drag.
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        Screens.run(1000);
        return Screens.find(map, RouteBubbleView.class);
    }

    @Test
    public void worldMapMarkersAndStoreBubble() throws Exception {
        MainIntroActivity activity = Screens.launch(true);
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_dashboard);
        Screens.run(500);
        activity.findViewById(R.id.discovermore_button).performClick();
        // visible() lays the window out so that the root view has a size to draw into below.
        screen = Robolectric.buildActivity(DiscovermoreActivity.class, shadowOf(activity).getNextStartedActivity()).setup().visible().get();
        map = screen.findViewById(R.id.tileview_id);
        assertEquals(MyApplication.metroData.getJSONArray("map").length(), map.getMarkerLayout().getChildCount());

        // The middle of the map shows an asset tile.
        int tile = BitmapFactory.decodeStream(screen.getAssets().open("tiles/worldmap/250/1_1.png")).getPixel(0, 0);
        View root = screen.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Redraws until the centre pixel equals the tile's top-left pixel, since tiles may still
        // be decoding after setup.
        Waits.until(() -> {
            root.draw(new Canvas(shot));
            return shot.getPixel(root.getWidth() / 2, root.getHeight() / 2) == tile;
        });

        RouteBubbleView bubble = tap(0);
        assertTrue(Screens.texts(bubble).contains("Velykoslav\nMetro: 4 lines\n"));
        bubble.extraButton.performClick();
        // The store button opens a market link built from the entry's "android" id.
        assertEquals("market://details?id=com.example.metro.velykoslav", shadowOf(screen).getNextStartedActivity().getDataString());
        // An entry without an "android" id has no store button.
        assertEquals(View.GONE, tap(3).extraButton.getVisibility());
    }
}
