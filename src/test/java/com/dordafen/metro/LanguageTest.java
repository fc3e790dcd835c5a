/*
 * Switches the app language through the settings dialog and checks that the station bubble on the
 * scheme and the lines text page follow it. A second test checks the fallback order of localized
 * JSON keys. choose goes to the info tab, picks a dialog entry by its position and returns to the
 * home tab. shown taps station 102 on the scheme, builds a lines page and joins both texts; dialog
 * positions 2 and 1 are expected to store "uk" and "en".
 */
package com.dordafen.metro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.dordafen.metro.kyiv.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.qozix.tileview.widgets.ZoomPanLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The language chosen in the dialog is stored, and names and texts follow it. */
@RunWith(RobolectricTestRunner.class)
public class LanguageTest {
    MainIntroActivity activity;

    /**
     * The 500 ms steps let each tab switch and the dialog settle; going back to the home tab makes
     * the scheme visible again for shown.
     */
    void choose(int entry) {
        BottomNavigationView tabs = activity.findViewById(R.id.navigation);
        tabs.setSelectedItemId(R.id.navigation_dashboard);
        Screens.run(500);
        activity.findViewById(R.id.settings_button).performClick();
        Screens.run(500);
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(entry);
        Screens.run(500);
        tabs.setSelectedItemId(R.id.navigation_home);
        Screens.run(500);
    }

    /** The texts of the bubble a tap on station 102 of the scheme opens, and the lines page. */
    String shown() throws Exception {
        MetroMapView scheme = Screens.find(activity.getWindow().getDecorView(), MetroMapView.class);
        ZoomPanLayout layout = (ZoomPanLayout) scheme.getParent();
        JSONObject station = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject("102");
        // Scheme coordinates become touch coordinates through the layout's scale and scroll: with
        // x_p 400, scale 0.5 and scrollX 50, the touch lands at 400 × 0.5 − 50 = 150.
        float x = station.getInt("x_p") * layout.getScale() - layout.getScrollX();
        float y = station.getInt("y_p") * layout.getScale() - layout.getScrollY();
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, make a tap rather than a drag.
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        Screens.run(500);
        MainInfoText lines = Robolectric.buildActivity(MainInfoText.class,
                new android.content.Intent().putExtra("type", "lines")).setup().get();
        // The bubble's texts are joined with the lines page's HTML, so a single contains check can
        // cover both.
        return Screens.texts(Screens.find(layout.getRootView(), RouteBubbleView.class))
                + shadowOf((WebView) lines.findViewById(R.id.web)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void chosenLanguageStoredAndFollowed() throws Exception {
        activity = Screens.launch(true);
        choose(2);
        assertEquals("uk", MyApplication.prefs.getString("lang", ""));
        String uk = shown();
        // In Ukrainian the bubble shows the native name with the English one on the next line; in
        // English it shows only the English name, which the assertFalse below confirms.
        assertTrue(uk, uk.contains("Садова\nSadova\n") && uk.contains("чотири лінії"));

        choose(1);
        assertEquals("en", MyApplication.prefs.getString("lang", ""));
        String en = shown();
        assertTrue(en, en.contains("Sadova\n") && en.contains("four metro lines"));
        assertFalse(en, en.contains("Садова"));
    }

    @Test
    public void localizedKeyFallsBackToEnglishThenBareKey() throws Exception {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        JSONObject o = new JSONObject("{\"t\": \"native\", \"t_en\": \"english\", \"t_de\": \"deutsch\", \"u\": \"native\", \"u_en\": \"\"}");
        // Each case is language, key, expected value: "de" finds t_de; "fr" has no t_fr and falls
        // back to t_en; for u, u_en is empty, so the bare u is used; "uk" and "ru" both get the
        // bare key even though t_en exists.
        String[][] cases = {
                {"de", "t", "deutsch"}, {"fr", "t", "english"}, {"fr", "u", "native"},
                {"en", "t", "english"}, {"uk", "t", "native"}, {"ru", "t", "native"}};
        for (String[] c : cases) {
            app.setLanguage(c[0]);
            // The message names the language and the key, so a failure shows which case broke.
            assertEquals(c[0] + " " + c[1], c[2], app.getLocalizedString(o, c[1]));
        }
    }
}
