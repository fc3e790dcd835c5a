/*
 * Exercises the map tab backed by GoogleMap. It covers the polylines and markers built from the
 * metro data, the info window and sliding panel for a tapped station, the scheme, navigation and
 * larger-map buttons, centring on the last known location, a route built from two marker taps, and
 * the end of location updates. fragment searches the fragment tree, mapTab opens the tab through
 * the bottom navigation, and tap clicks a marker and advances the sliding panel. setUp clears the
 * static route fields before each test, and tearDown uses close to unregister every fragment from
 * the default EventBus.
 */
package com.dordafen.metro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.dordafen.metro.kyiv.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The map tab on the Maps stand-in: stations, lines, a marker's window and panel, my location. */
@RunWith(RobolectricTestRunner.class)
public class MapTabTest {
    MainIntroActivity activity;

    /**
     * Searches depth first: each fragment is checked, then its child manager, and the first match
     * in getFragments order is returned; returns null if the whole tree has none.
     */
    static <T extends Fragment> T fragment(FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) {
            T found = type.isInstance(f) ? type.cast(f) : fragment(f.getChildFragmentManager(), type);
            if (found != null) return found;
        }
        return null;
    }

    /** Opens the map tab as a tap on its bottom button does. */
    static MetroMapFragment mapTab(MainIntroActivity activity) {
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.map);
        Screens.run(1000);
        // The search runs after 1000 ms of looper time, so the tab has had time to attach its
        // fragment.
        return fragment(activity.getSupportFragmentManager(), MetroMapFragment.class);
    }

    /** The fragments stop taking later tests' events (the activity is never stopped). */
    static void close(FragmentManager fm) {
        // EventBus.getDefault is one instance shared by the whole process, so a fragment left
        // registered would keep receiving events posted by other tests; the recursion also reaches
        // child fragments.
        for (Fragment f : fm.getFragments()) {
            if (EventBus.getDefault().isRegistered(f)) EventBus.getDefault().unregister(f);
            close(f.getChildFragmentManager());
        }
    }

    /** Taps the station's marker; the panel slides up over the frames that draw it. */
    static InfoWindowFragment tap(MetroMapFragment map, String id) {
        map.infoMap.performMarkerClick((Marker) map.markersById.get(id));
        // 60 frames of 16 ms give about 960 ms; computeScroll is called by hand on each frame to
        // advance the panel's slide.
        for (int frame = 0; frame < 60; frame++) {
            map.slidingLayout.computeScroll();
            Screens.run(16);
        }
        // The window fragment comes from the marker the click selected, not from the id that was
        // passed in.
        return (InfoWindowFragment) map.selectedMarker.getWindowFragment();
    }

    @Before
    public void setUp() {
        MyApplication.fromStation = "";
        MyApplication.toStation = "";
        MyApplication.selectedIndex = -1;
    }

    @After
    public void tearDown() {
        // activity is null when the test has already destroyed it, as the main test does before it
        // ends.
        if (activity != null) close(activity.getSupportFragmentManager());
    }

    @Test
    public void stationsPanelLargerMapLocationAndRoute() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The permission and a last known PASSIVE_PROVIDER location are set before launch, so the
        // map tab can read the position when it starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.PASSIVE_PROVIDER);
        here.setLatitude(49.2);
        here.setLongitude(32.6);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, here);
        MainIntroActivity.skipIntro = true;
        ActivityController<MainIntroActivity> controller = Robolectric.buildActivity(MainIntroActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        activity = controller.get();
        MetroMapFragment map = mapTab(activity);
        GoogleMap google = map.infoMap;

        // Every line a polyline in its colour; the 17 named stations and the Ring Line's closing point are markers.
        JSONArray lines = MyApplication.metroData.getJSONArray("jlines");
        assertEquals(lines.length(), google.getPolylines().size());
        for (int l = 0; l < lines.length(); l++) {
            // Polylines are expected in the same order as jlines, each coloured from its
            // line_color with a "#" prefixed.
            assertEquals(Color.parseColor("#" + lines.getJSONObject(l).getString("line_color")), google.getPolylines().get(l).getColor());
        }
        assertEquals(18, map.markersById.size());

        // The closed station shows its message instead of From / To.
        InfoWindowFragment window = tap(map, "104");
        // For the closed station, the From / To buttons are gone, and both the subtitle and the
        // message view show the closure text.
        assertEquals(View.GONE, window.buttonsLayout.getVisibility());
        assertEquals("The station is temporarily closed for reconstruction.", window.subtitleView.getText().toString());
        assertTrue(map.messageView.isShown());

        window = tap(map, "103");
        assertTrue(window.buttonsLayout.isShown());
        String panel = Screens.texts(map.dragView);
        assertTrue(panel, panel.contains("Tsentralna Ploshcha\nRed Line\nOpen 05:40 – 00:00\n"));
        assertTrue(panel, panel.contains("M2\nTsentralna Ploshcha\nBlue Line\n"));
        Location station = new Location("");
        station.setLatitude(49.209);
        station.setLongitude(32.5863);
        // The expected distance is computed from the station's coordinates to here and formatted
        // by the same app method, so the check does not depend on how distances are rounded.
        assertTrue(panel, panel.contains(map.app.formatDistance(station.distanceTo(here))));

        map.schemeButton.performClick();
        // Each button's Intent is taken from the started-activity queue right after its click, so
        // clicks and reads must stay paired in this order.
        Intent scheme = shadowOf(activity).getNextStartedActivity();
        assertEquals(SchemeActivity.class.getName(), scheme.getComponent().getClassName());
        assertEquals("103", scheme.getStringExtra("id"));
        map.getView().findViewById(R.id.naviButton).performClick();
        Intent navigate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, navigate.getAction());
        assertTrue(navigate.getDataString().contains("destination=49.209%2C32.5863"));
        map.getView().findViewById(R.id.mapsclick).performClick();
        // The larger map's Intent is replayed into SecondMapActivity; getMapAsync's callback fills
        // largerMap, and 100 ms lets that callback run before the camera is checked.
        SecondMapActivity larger = Robolectric.buildActivity(SecondMapActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        GoogleMap[] largerMap = new GoogleMap[1];
        ((SupportMapFragment) larger.getSupportFragmentManager().findFragmentById(R.id.second_map)).getMapAsync(m -> largerMap[0] = m);
        Screens.run(100);
        assertEquals(49.209, largerMap[0].getCameraPosition().target.latitude, 1e-9);
        assertEquals(32.5863, largerMap[0].getCameraPosition().target.longitude, 1e-9);

        // The loc button must move the camera to the last known location set at the start.
        map.getView().findViewById(R.id.loc).performClick();
        assertEquals(49.2, google.getCameraPosition().target.latitude, 1e-9);
        assertEquals(32.6, google.getCameraPosition().target.longitude, 1e-9);

        // From here, To at Universytet: the route is built; only its stations keep colour and only
        // its stretch of the Blue Line is drawn.
        window.fromButton.performClick();
        tap(map, "202").toButton.performClick();
        Screens.run(1000);
        // Index 0 means the first route was selected; the route's stations are raised to z-index
        // 10, while others, such as 201, stay at 1.
        assertEquals(0, MyApplication.selectedIndex);
        assertEquals(10f, ((Marker) map.markersById.get("202")).getZIndex(), 0);
        assertEquals(1f, ((Marker) map.markersById.get("201")).getZIndex(), 0);
        // Polyline 1 is cut down to the two points of the route's stretch.
        assertEquals(2, google.getPolylines().get(1).getPoints().size());

        // Closing the screen ends the GPS updates the map tab asked for.
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        assertTrue(shadowOf(locations).getLocationUpdateListeners().contains(map));
        // Destroying the activity must drop the fragment, which is itself the location listener,
        // from the listeners; activity is then set to null so tearDown skips the destroyed
        // activity.
        controller.pause().stop().destroy();
        activity = null;
        assertFalse(shadowOf(locations).getLocationUpdateListeners().contains(map));
    }
}
