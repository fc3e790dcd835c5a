/*
 * Starts the app from route links and checks which stations are set, how many routes are found and
 * which tab is shown. Later links arrive through onNewIntent, as they do to the running activity,
 * and a link with only one station must change nothing. The second test checks that a start link
 * is not applied again after the user has picked another route and the activity has been stopped
 * and restarted.
 */
package com.dordafen.metro;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import com.dordafen.metro.kyiv.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** A route link sets both ends, routes, and shows the map or the scheme; a short link does nothing. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {
    @Before
    public void nativeNames() {
        // Names as a native speaker sees them: the native name, the English one below.
        MyApplication.prefsEditor.putString("lang", "uk").commit();
    }

    /**
     * Builds a VIEW intent whose fragment carries the tab and the station ids, as in
     * "#map/101/205".
     */
    static Intent link(String path) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://transit-maps.example/velykoslav/" + path));
    }

    /**
     * skipIntro is set before setup so the activity opens on the main page, and 2000 ms run so the
     * route is computed before the test reads it.
     */
    static MainIntroActivity open(Intent link) {
        MainIntroActivity.skipIntro = true;
        MainIntroActivity activity = Robolectric.buildActivity(MainIntroActivity.class, link).setup().get();
        Screens.run(2000);
        return activity;
    }

    @Test
    public void mapAndSchemeLinksRouteAndShortOnesAreIgnored() {
        MainIntroActivity activity = open(link("#map/101/205"));
        BottomNavigationView tabs = activity.findViewById(R.id.navigation);
        assertEquals("101-205", MyApplication.fromStation + "-" + MyApplication.toStation);
        // A from and to station give exactly one route, shown on the map tab because the link
        // names "map".
        assertEquals(1, MyApplication.itemList.size());
        assertEquals(R.id.map, tabs.getSelectedItemId());
        assertEquals("Західна", ((InstantAutoComplete) activity.findViewById(R.id.from)).getText().toString());
        assertEquals("Південна", ((InstantAutoComplete) activity.findViewById(R.id.to)).getText().toString());

        // The running app (singleTask) gets the next links as new intents.
        activity.onNewIntent(link("#scheme/102/202"));
        Screens.run(1000);
        assertEquals("102-202", MyApplication.fromStation + "-" + MyApplication.toStation);
        assertEquals(R.id.navigation_home, tabs.getSelectedItemId());

        // Only one station id: the earlier route and the home tab must remain.
        activity.onNewIntent(link("#map/103"));
        Screens.run(1000);
        assertEquals("102-202", MyApplication.fromStation + "-" + MyApplication.toStation);
        assertEquals(R.id.navigation_home, tabs.getSelectedItemId());
    }

    @Test
    public void aLinkRunsOnceAndALaterStartKeepsTheUsersRoute() throws Exception {
        MainIntroActivity.skipIntro = true;
        ActivityController<MainIntroActivity> controller = Robolectric.buildActivity(MainIntroActivity.class, link("#map/101/205")).setup();
        Screens.run(2000);
        // The user plans another route, leaves the app and comes back to it.
        Screens.pick(controller.get(), R.id.from, "skh");
        Screens.pick(controller.get(), R.id.to, "vok");
        controller.pause().stop();
        controller.restart().resume();
        Screens.run(1000);
        // The route picked by the user, 106 to 204, must survive the restart instead of the link's
        // 101 to 205.
        assertEquals("106-204", MyApplication.fromStation + "-" + MyApplication.toStation);
        controller.pause().stop().destroy();
    }
}
