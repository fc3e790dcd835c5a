package com.dordafen.metro;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The route planner core: RoutePlanner.buildRoute on the sample network. */
@RunWith(RobolectricTestRunner.class)
public class RoutePlannerTest {

    Route plan(String from, String to, int routes) {
        // buildRoute writes its results to the static MyApplication.itemList and selectedIndex.
        new RoutePlanner(RuntimeEnvironment.getApplication(), from, to).buildRoute();
        assertEquals(routes, MyApplication.itemList.size());
        // With no route, selectedIndex is -1.
        assertEquals(routes > 0 ? 0 : -1, MyApplication.selectedIndex);
        return routes > 0 ? (Route) MyApplication.itemList.get(0) : null;
    }

    JSONObject station(String id) throws Exception {
        return MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject(id);
    }

    @Test
    public void tripWithATransfer() throws Exception {
        Route route = plan("102", "202", 1);
        // "-1" marks the transfer in path. rawRoute has the same stations without it.
        assertEquals(Arrays.asList("102", "103", "-1", "203", "202"), route.path);
        assertEquals(Arrays.asList("102", "103", "203", "202"), route.rawRoute);
        assertEquals(1, route.transfers);
        // 102 -> 103 (180 s), the transfer (4 min from config.json), 203 -> 202 (202's 130 s).
        assertEquals(180 + 4 * 60 + 130, route.routeTime);
        assertEquals("00:09", route.time);
        // The hops' distance_m, and the walk between the two platforms by their positions.
        float[] walk = new float[1];
        Location.distanceBetween(station("103").getDouble("lat"), station("103").getDouble("lon"),
                station("203").getDouble("lat"), station("203").getDouble("lon"), walk);
        // The two hops are 1.692 and 1.201 km, plus the straight-line walk converted from metres.
        assertEquals(1.692 + 1.201 + walk[0] / 1000, route.km, 0.001);
        // One zone, and 102 lies farther than 1.5 km from the reference station: the base fare.
        assertEquals("12.00 UAH", route.price);
        assertEquals(new HashSet<>(Arrays.asList("102", "103", "203", "202")), route.rawRouteLabels);
        // Two stations are drawn on each line of the diagram.
        assertEquals(Arrays.asList(2, 2), route.diagramCounts);
    }

    @Test
    public void alternativesAreOrderedByTime() {
        plan("106", "204", 2);
        Route fast = (Route) MyApplication.itemList.get(0);
        Route slow = (Route) MyApplication.itemList.get(1);
        // Round the ring through its loop point, or along the Red Line to the centre.
        assertEquals(Arrays.asList("106", "105", "-1", "401", "405", "404"), fast.path);
        assertEquals(Arrays.asList("106", "105", "104", "103", "-1", "203", "204"), slow.path);
        // The first route is the faster: 730 s against 910 s.
        assertEquals(730, fast.routeTime);
        assertEquals(910, slow.routeTime);
    }

    @Test
    public void fareRules() {
        assertEquals("10.00 UAH", plan("103", "104", 1).price);  // one zone, near the reference station
        assertEquals("15.00 UAH", plan("101", "102", 1).price);  // two zones, fewer than four stops
        assertEquals("20.00 UAH", plan("101", "201", 1).price);  // two zones, plus one transfer
        assertEquals("7.00 UAH", plan("302", "301", 1).price);   // the outer zone's fare table
    }

    @Test
    public void throughRunningIsNoTransferAndOneHubGivesNoRoute() {
        Route route = plan("101", "302", 1);
        // 205 → 300 carries no "-1", so running through is not counted and only the 103/203 change
        // is.
        assertEquals(Arrays.asList("101", "102", "103", "-1", "203", "204", "205", "300", "301", "302"), route.path);
        assertEquals(1, route.transfers);
        // Both ends are the same hub, so there are no routes and selectedIndex is -1.
        plan("103", "203", 0);
    }
}
