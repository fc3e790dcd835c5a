/*
 * Plans routes by picking From and To in the station fields, then checks the two pagers in the
 * scheme's slide-down panel, MyApplication.itemList and selectedIndex, and where the map
 * fragment's camera points. page finds a pager's current child by its position. centre and
 * assertMapOn compute and compare the expected camera target. Tapping the second route moves both
 * pagers and the map, and cancel clears the selection, both fields and the panel.
 */
package com.dordafen.metro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.dordafen.metro.kyiv.R;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Both ends give the routes; the panel pages through them; the scheme and map follow; cancel clears. */
@RunWith(RobolectricTestRunner.class)
public class RoutePanelTest {
    /**
     * Runs before each test; commit writes synchronously, so the language is set before the app
     * launches.
     */
    @Before
    public void nativeNames() {
        // Names as a native speaker sees them: the native name, the English one below.
        MyApplication.prefsEditor.putString("lang", "uk").commit();
    }

    /** The current page of a route pager. */
    static View page(ViewPager pager) {
        // Children are not kept in item order, so the current page is the one whose left edge
        // equals item × pager width, for example left 320 for item 1 on a 320 px pager. Returns
        // null if no child has that left edge.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page.getLeft() == pager.getCurrentItem() * pager.getWidth()) return page;
        }
        return null;
    }

    /** Centre of the selected route's stations (with their transfer partners), where the map fits its camera. */
    static LatLng centre(Route route) throws Exception {
        // The box starts inverted (min lat 90, max lat −90, min lon 180, max lon −180), so the
        // first station sets all four sides.
        double[] box = {90, -90, 180, -180};
        for (Object id : route.rawRouteLabels) {
            JSONObject station = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject((String) id);
            box[0] = Math.min(box[0], station.getDouble("lat"));
            box[1] = Math.max(box[1], station.getDouble("lat"));
            box[2] = Math.min(box[2], station.getDouble("lon"));
            box[3] = Math.max(box[3], station.getDouble("lon"));
        }
        // Takes the middle of the bounding box, not a mean: latitudes 50.40 and 50.46 give 50.43,
        // whatever lies between them.
        return new LatLng((box[0] + box[1]) / 2, (box[2] + box[3]) / 2);
    }

    static void assertMapOn(MetroMapFragment map, Route route) throws Exception {
        LatLng target = map.infoMap.getCameraPosition().target;
        // A 1e-9 tolerance requires the camera target to be exactly the box centre.
        assertEquals(centre(route).latitude, target.latitude, 1e-9);
        assertEquals(centre(route).longitude, target.longitude, 1e-9);
    }

    @Test
    public void routesPagesSwitchAndCancel() throws Exception {
        MainIntroActivity activity = Screens.launch(true);
        // Screens.pick takes the first station offered for each query.
        Screens.pick(activity, R.id.from, "skh");
        Screens.pick(activity, R.id.to, "vok");
        // Two routes are found, and the first, index 0, starts selected.
        assertEquals(2, MyApplication.itemList.size());
        assertEquals(0, MyApplication.selectedIndex);

        StationMapFragment scheme = Screens.fragment(activity.getSupportFragmentManager(), StationMapFragment.class);
        MetroMapFragment map = Screens.fragment(activity.getSupportFragmentManager(), MetroMapFragment.class);
        ViewPager details = scheme.slideDownView.findViewById(R.id.bigpager);
        ViewPager diagrams = scheme.slideDownView.findViewById(R.id.pager);
        assertEquals(2, details.getAdapter().getCount());
        assertEquals(2, diagrams.getAdapter().getCount());
        // Around the ring: toward Zakhidna, a 4-minute transfer to the Ring Line; time, km, fare.
        assertEquals("1\n2\n00:12\n5.1 km\n20.00 UAH\nЗахідна\nКільцева лінія\n4 min\nFavorites\nMap\nCancel\n", Screens.texts(page(details)));
        assertEquals("00:12\n5.1 km\n20.00 UAH\n", Screens.texts(page(diagrams)));
        assertMapOn(map, (Route) MyApplication.itemList.get(0));

        // b1 selects the second route, and both pagers and the map then follow index 1.
        page(details).findViewById(R.id.b1).performClick();
        Screens.run(1000);
        assertEquals(1, MyApplication.selectedIndex);
        assertEquals(1, details.getCurrentItem());
        assertEquals(1, diagrams.getCurrentItem());
        assertTrue(Screens.texts(page(details)).contains("00:15\n6.7 km\n20.00 UAH\nЗахідна\nСиня лінія\n4 min\nАеропорт\n"));
        assertMapOn(map, (Route) MyApplication.itemList.get(1));

        page(details).findViewById(R.id.cancel).performClick();
        Screens.run(1000);
        assertEquals(-1, MyApplication.selectedIndex);
        // Concatenating the two names means both must be empty.
        assertEquals("", MyApplication.fromStation + MyApplication.toStation);
        InstantAutoComplete from = activity.findViewById(R.id.from);
        InstantAutoComplete to = activity.findViewById(R.id.to);
        assertEquals("", from.getText().toString() + to.getText());
        // A height of 0 means the panel has collapsed.
        assertEquals(0, scheme.slideDownView.getHeight());
    }
}
