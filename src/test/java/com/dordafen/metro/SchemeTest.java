/*
 * Taps station dots on the MetroMapView scheme by mapping their positions to screen coordinates,
 * plans a route with the bubble's From and To buttons, and compares pixels drawn before and after.
 * Native graphics mode makes draw produce real pixels. The test sets layout first, and tap depends
 * on it being set.
 */
package com.dordafen.metro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.qozix.tileview.widgets.ZoomPanLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** A tap on a station opens its bubble; From then To route, and the scheme dims the rest. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SchemeTest {
    /**
     * This is the scheme's ZoomPanLayout parent, and it must be set before tap is called.
     */
    ZoomPanLayout layout;

    JSONObject station(String id) throws Exception {
        return MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject(id);
    }

    /** Taps the scheme where the station's dot is on screen. */
    RouteBubbleView tap(String id) throws Exception {
        // Screen position is scheme position × scale − scroll; for example, x_p 400 at scale 0.5
        // scrolled by 50 gives 150.
        float x = station(id).getInt("x_p") * layout.getScale() - layout.getScrollX();
        float y = station(id).getInt("y_p") * layout.getScale() - layout.getScrollY();
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at one point form a tap; 500 ms is then run so the bubble
        // shows, and the first shown RouteBubbleView is returned.
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        Screens.run(500);
        return Screens.find(layout.getRootView(), RouteBubbleView.class);
    }

    int pixel(MetroMapView scheme, String from, String to) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(scheme.getWidth(), scheme.getHeight(), Bitmap.Config.ARGB_8888);
        scheme.draw(new Canvas(bitmap));
        // Samples midway between the two stations' x, at the first station's y.
        return bitmap.getPixel((station(from).getInt("x_p") + station(to).getInt("x_p")) / 2, station(from).getInt("y_p"));
    }

    @Test
    public void tapStationsRouteAndDim() throws Exception {
        MainIntroActivity activity = Screens.launch(true);
        MetroMapView scheme = Screens.find(activity.getWindow().getDecorView(), MetroMapView.class);
        layout = (ZoomPanLayout) scheme.getParent();
        // Both samples are taken before any station is chosen, to compare with the drawing after
        // the route is set.
        int offRouteBefore = pixel(scheme, "101", "102");
        int onRouteBefore = pixel(scheme, "102", "103");

        RouteBubbleView bubble = tap("102");
        assertEquals(View.VISIBLE, bubble.getVisibility());
        assertTrue(Screens.texts(bubble).contains(station("102").getString("station_name_en")));
        bubble.fromButton.performClick();
        // The From button stores the station id, not its name.
        assertEquals("102", MyApplication.fromStation);

        tap("202").toButton.performClick();
        Screens.run(500);
        assertEquals("202", MyApplication.toStation);
        assertEquals(1, MyApplication.itemList.size());
        assertEquals(0, MyApplication.selectedIndex);

        // The Red Line's segment off the route fades; the one on it keeps its colour.
        assertNotEquals(offRouteBefore, pixel(scheme, "101", "102"));
        assertEquals(onRouteBefore, pixel(scheme, "102", "103"));
    }
}
