/*
 * Checks that a chosen route survives two kinds of return: a stop and restart of the same
 * activity, and a full destroy followed by a relaunch. The test picks two stations and selects the
 * second route on the details pager. Before each return, forget wipes the static MyApplication
 * state, so only the activity's own saving and the stored prefs can bring the route back.
 * assertRestored then checks both returns the same way.
 */
package com.dordafen.metro;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import androidx.viewpager.widget.ViewPager;

import com.dordafen.metro.kyiv.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** A pause stores routes, ends and selection; the next start restores and re-announces them. */
@RunWith(RobolectricTestRunner.class)
public class KeptStateTest {
    @Before
    public void nativeNames() {
        // Names as a native speaker sees them: the native name, the English one below.
        MyApplication.prefsEditor.putString("lang", "uk").commit();
    }

    /**
     * Clears the static fields the app keeps the route in; -1 marks that no route is selected.
     */
    static void forget() {
        MyApplication.itemList.clear();
        MyApplication.fromStation = "";
        MyApplication.toStation = "";
        MyApplication.selectedIndex = -1;
    }

    static ViewPager details(MainIntroActivity activity) {
        StationMapFragment scheme = Screens.fragment(activity.getSupportFragmentManager(), StationMapFragment.class);
        return scheme.slideDownView.findViewById(R.id.bigpager);
    }

    /**
     * path is the second route's path, captured before the pause; equality shows that the same
     * route came back, not just some route between the same ends.
     */
    static void assertRestored(MainIntroActivity activity, Object path) {
        assertEquals("106-204", MyApplication.fromStation + "-" + MyApplication.toStation);
        assertEquals(2, MyApplication.itemList.size());
        assertEquals(path, ((Route) MyApplication.itemList.get(1)).path);
        assertEquals(1, MyApplication.selectedIndex);
        assertEquals(1, details(activity).getCurrentItem());
        assertEquals("Східна", ((InstantAutoComplete) activity.findViewById(R.id.from)).getText().toString());
    }

    @Test
    public void pauseStoresStartRestores() throws Exception {
        MainIntroActivity.skipIntro = true;
        ActivityController<MainIntroActivity> controller = Robolectric.buildActivity(MainIntroActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        Screens.run(1000);
        MainIntroActivity activity = controller.get();
        Screens.pick(activity, R.id.from, "skh");
        Screens.pick(activity, R.id.to, "vok");
        // The two picks give the 106 to 204 pair; clicking b1 on the pager's current page selects
        // the second route, index 1, which both returns must keep.
        RoutePanelTest.page(details(activity)).findViewById(R.id.b1).performClick();
        Screens.run(1000);
        Object path = ((Route) MyApplication.itemList.get(1)).path;

        // Back to the same activity: the second route stays selected.
        controller.pause().stop();
        forget();
        controller.restart().resume();
        Screens.run(1000);
        assertRestored(activity, path);
        // After the restart, the stored "allstr" value is expected to read as empty.
        assertEquals("", MyApplication.prefs.getString("allstr", null));

        // A new activity (the process was gone): the same state from the prefs alone.
        controller.pause().stop().destroy();
        forget();
        // Screens.launch builds a new activity, so nothing held in memory by the old one is left
        // to restore from.
        assertRestored(Screens.launch(true), path);
    }
}
