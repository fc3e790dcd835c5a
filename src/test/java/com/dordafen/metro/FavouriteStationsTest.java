package com.dordafen.metro;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import com.dordafen.metro.kyiv.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A row's star keeps the station in favStations, and favourites head the list. */
@RunWith(RobolectricTestRunner.class)
public class FavouriteStationsTest {
    /**
     * The star icon in the given row of the dropdown, counted among the list's child views.
     */
    View star(ListView list, int row) {
        return list.getChildAt(row).findViewById(R.id.ifav);
    }

    @Test
    public void starTogglesAndListsFirst() throws Exception {
        // Starts with no favourites, so the list has no favourites section and row 2 is Sadova
        // under the line header.
        MyApplication.favoriteStations = new JSONObject();
        MainIntroActivity activity = Screens.launch(true);
        InstantAutoComplete to = activity.findViewById(R.id.to);
        Screens.tap(to, 10);
        Screens.run(300);
        Waits.until(() -> to.getAdapter().getCount() > 0);
        ListView list = Screens.dropdown(to);

        star(list, 2).performClick();  // row 2: Sadova, under the Red Line's header
        Waits.until(() -> StationSearchTest.rows(to).startsWith("#Favorites,102,#Червона лінія,101,102,"));
        assertEquals("{\"102\":\"1\"}", MyApplication.prefs.getString("favStations", ""));

        // Lets the list redraw with the favourites section before row 1 is tapped.
        Screens.run(100);
        star(list, 1).performClick();  // the same station, now in the favourites section
        Waits.until(() -> StationSearchTest.rows(to).startsWith("#Червона лінія,101,102,"));
        // Unstarring removes the key and leaves an empty object stored, not a missing pref.
        assertEquals("{}", MyApplication.prefs.getString("favStations", ""));
        to.dismissDropDown();
        Screens.run(100);  // leaves the next test no frame of this popup
    }
}
