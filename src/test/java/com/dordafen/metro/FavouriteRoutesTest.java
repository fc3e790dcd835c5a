/*
 * Saves two routes, one with the route page star and one with the map's fav button, into the
 * "favs" preference. It then opens MainFav with the intent that the map started for result and
 * checks that the list shows them newest first. A swipe deletes a saved route, and tapping a row
 * returns a result that restores its stations, its single route and selected index 0, and the
 * native station names in the fields.
 */
package com.dordafen.metro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dordafen.metro.kyiv.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Save routes (route page star, map fav button), list them, swipe one away, tap one to restore it. */
@RunWith(RobolectricTestRunner.class)
public class FavouriteRoutesTest {
    @Before
    public void nativeNames() {
        // Names as a native speaker sees them: the native name, the English one below.
        MyApplication.prefsEditor.putString("lang", "uk").commit();
    }

    static JSONObject saved() throws Exception {
        // Saved routes as a JSON object keyed by route; "{}" stands for none saved yet.
        return new JSONObject(MyApplication.prefs.getString("favs", "{}"));
    }

    /**
     * Drags the row from x 20 to 420 in ten 40 px moves at its vertical centre, enough for a
     * horizontal swipe-to-delete.
     */
    static void swipe(RecyclerView list, View row) {
        long now = SystemClock.uptimeMillis();
        float y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 10, MotionEvent.ACTION_MOVE, 20 + i * 40, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 120, MotionEvent.ACTION_UP, 420, y, 0));
        Screens.run(1000);
    }

    @Test
    public void saveListDeleteAndRestore() throws Exception {
        MainIntroActivity activity = Screens.launch(true);
        Screens.pick(activity, R.id.from, "skh");
        Screens.pick(activity, R.id.to, "vok");
        StationMapFragment scheme = Screens.fragment(activity.getSupportFragmentManager(), StationMapFragment.class);
        View star = RoutePanelTest.page((ViewPager) scheme.slideDownView.findViewById(R.id.bigpager)).findViewById(R.id.showFav);
        // The key is from-to-index; a second tap removes it.
        star.performClick();
        assertEquals("[\"106-204-0\"]", saved().names().toString());
        star.performClick();
        assertEquals(0, saved().length());
        // A third tap saves the route again, so two routes are listed later.
        star.performClick();

        Screens.pick(activity, R.id.from, "zakh");
        Screens.pick(activity, R.id.to, "aer");
        MetroMapFragment map = Screens.fragment(activity.getSupportFragmentManager(), MetroMapFragment.class);
        map.getView().findViewById(R.id.fav).performClick();
        // "n" holds a positive number for the saved entry, and the button starts the favourites
        // screen with request code 111.
        assertTrue(saved().getJSONObject("101-302-0").getLong("n") > 0);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(111, started.requestCode);

        MainFav favourites = Robolectric.buildActivity(MainFav.class, started.intent).setup().get();
        Screens.run(500);
        RecyclerView list = favourites.findViewById(R.id.list);
        // Newest first.
        assertEquals("Західна\n→\nАеропорт\n00:24\n11.8 km\n20.00 UAH\nСхідна\n→\nВокзальна\n00:12\n5.1 km\n20.00 UAH\n", Screens.texts(list));
        // Child 0 is the newest route, 101-302, so only 106-204 remains saved and shown.
        swipe(list, list.getChildAt(0));
        assertEquals("[\"106-204-0\"]", saved().names().toString());
        assertEquals("Східна\n→\nВокзальна\n00:12\n5.1 km\n20.00 UAH\n", Screens.texts(list));

        list.getChildAt(0).performClick();
        // The row tap sets a result and finishes MainFav.
        assertTrue(favourites.isFinishing());
        Intent result = shadowOf(favourites).getResultIntent();
        // The result is handed to the main activity by hand, with the same intent and result code,
        // as the system would on return.
        shadowOf(activity).receiveResult(started.intent, shadowOf(favourites).getResultCode(), result);
        Screens.run(1000);
        assertEquals("106", MyApplication.fromStation);
        assertEquals("204", MyApplication.toStation);
        // Restoring picks exactly one route and selects index 0, the index that ends the saved key
        // "106-204-0".
        assertEquals(1, MyApplication.itemList.size());
        assertEquals(0, MyApplication.selectedIndex);
        assertEquals("Східна", ((InstantAutoComplete) activity.findViewById(R.id.from)).getText().toString());
        assertEquals("Вокзальна", ((InstantAutoComplete) activity.findViewById(R.id.to)).getText().toString());
    }
}
