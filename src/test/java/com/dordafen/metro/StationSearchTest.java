package com.dordafen.metro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import com.dordafen.metro.kyiv.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The From / To fields list, filter, pick, clear and swap stations. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StationSearchTest {
    /**
     * The expected names and headers below are the "uk" ones, so the language is set before each
     * launch.
     */
    @Before
    public void nativeNames() {
        // Names as a native speaker sees them: the native name, the English one below.
        MyApplication.prefsEditor.putString("lang", "uk").commit();
    }

    /** The list's rows: station ids, and "#" plus the name for headers. */
    static String rows(InstantAutoComplete field) {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < field.getAdapter().getCount(); i++) {
            JSONObject row = (JSONObject) field.getAdapter().getItem(i);
            // Rows without a station_id are headers. Every row ends in a comma, so an empty list
            // gives "".
            rows.append(row.optString("station_id", "#" + row.optString("line_name"))).append(',');
        }
        return rows.toString();
    }

    static String filter(InstantAutoComplete field, String query) throws InterruptedException {
        // Filtering runs on a worker thread. The sleep lets it finish, and running the main looper
        // publishes the new list.
        field.setText(query);
        Thread.sleep(200);
        Screens.run(100);
        return rows(field);
    }

    /** The colour the line mark's badge is drawn in, left of its text. */
    static int badge(TextView mark) {
        Bitmap bitmap = Bitmap.createBitmap(mark.getWidth(), mark.getHeight(), Bitmap.Config.ARGB_8888);
        mark.draw(new Canvas(bitmap));
        // x = 2 lies inside the badge at the left edge and clear of the text.
        return bitmap.getPixel(2, mark.getHeight() / 2);
    }

    @Test
    public void listFilterPickClearAndSwap() throws Exception {
        // Emptied so no favourites header shows up in the expected lists.
        MyApplication.favoriteStations = new JSONObject();
        // Granted and simulated so the list has a nearest station, 205 at these coordinates.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainIntroActivity activity = Screens.launch(true);
        Location here = new Location(LocationManager.PASSIVE_PROVIDER);
        here.setLatitude(49.183);
        here.setLongitude(32.5905);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);

        InstantAutoComplete from = activity.findViewById(R.id.from);
        // Tapped near the left end, away from the clear icon at the right.
        Screens.tap(from, 10);
        Screens.run(300);
        Waits.until(() -> from.getAdapter().getCount() > 0);
        // Empty query: the nearest station (Pivdenna) under its header, then every line with its stations.
        assertEquals("#Nearest stations,205,#Червона лінія,101,102,103,104,105,106,#Синя лінія,201,202,203,204,205,"
                + "#Кільцева лінія,401,402,403,404,#Аеропортова лінія,301,302,", rows(from));

        // Prefix of the native or the English name, in any case; a match inside a name is none,
        // and leaves only the headed rows (nearest station, favourites).
        assertEquals("102,", filter(from, "SAD"));
        assertEquals("102,", filter(from, "сад"));
        assertEquals("204,404,", filter(from, "vok"));
        // "dova" is inside a name but starts none, so only the nearest-station block is left.
        assertEquals("#Nearest stations,205,", filter(from, "dova"));

        // Picks the first match for each prefix: "sad" gives 102 and "piv" gives 201.
        Screens.pick(activity, R.id.from, "sad");
        Screens.pick(activity, R.id.to, "piv");
        TextView fromMark = activity.findViewById(R.id.fromLineMark);
        TextView toMark = activity.findViewById(R.id.toLineMark);
        assertEquals("Садова", from.getText().toString());
        assertEquals("102", MyApplication.fromStation);
        assertEquals("201", MyApplication.toStation);
        assertEquals(View.VISIBLE, fromMark.getVisibility());
        assertEquals("M1", fromMark.getText().toString());
        assertEquals("M2", toMark.getText().toString());
        // Each mark keeps its own line's colour: red for the Red Line, blue for the Blue Line.
        assertTrue(Color.red(badge(fromMark)) > Color.blue(badge(fromMark)));
        assertTrue(Color.blue(badge(toMark)) > Color.red(badge(toMark)));
        // Picking both ends recomputes the routes, and the first one starts at the From station.
        assertEquals("102", ((Route) MyApplication.itemList.get(0)).from.getString("station_id"));

        // Swapping exchanges the stations, the field texts and the line marks, and the routes
        // follow.
        activity.findViewById(R.id.swap).performClick();
        Screens.run(1000);
        assertEquals("Північна", from.getText().toString());
        assertEquals("M2", fromMark.getText().toString());
        assertEquals("201", ((Route) MyApplication.itemList.get(0)).from.getString("station_id"));

        // The clear icon (right end of the focused field) empties it.
        Screens.tap(from, 10);
        Screens.run(300);
        Screens.tap(from, from.getRight() - 5);
        Screens.run(300);
        assertEquals("", from.getText().toString());
        assertEquals("", MyApplication.fromStation);
    }
}
