/*
 * Drives the theme dialog on the info tab. Picking item 2 must store "2" under "theme", leave
 * "lang" untouched, set AppCompat's default night mode to YES and rebuild the activity in the dark
 * configuration. A second test stores each theme value in turn and launches the app, checking that
 * start-up maps "1" to light, "2" to dark and "0" to follow-system. setUp and tearDown reset
 * AppCompat's static state, which would otherwise carry over between tests.
 */
package com.dordafen.metro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;

import com.dordafen.metro.kyiv.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.lang.reflect.Field;
import java.util.Collection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The theme chosen in the dialog is stored and applied, now and at every start. */
@RunWith(RobolectricTestRunner.class)
public class ThemeTest {
    /** Earlier tests' activities were never destroyed; a night-mode change would recreate them too. */
    @Before
    public void setUp() throws Exception {
        // The field is private and static, so it is read by reflection with get(null). If
        // AppCompat renames it, getDeclaredField throws and every test here fails in setUp.
        Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        delegates.setAccessible(true);
        ((Collection<?>) delegates.get(null)).clear();
    }

    @After
    public void tearDown() {
        // The default night mode is process-wide static, so MODE_NIGHT_YES from the first test
        // would otherwise leak into later tests.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    @Test
    public void chosenThemeStoredAndApplied() throws Exception {
        MainIntroActivity.skipIntro = true;
        ActivityController<MainIntroActivity> app = Robolectric.buildActivity(MainIntroActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        MainIntroActivity activity = app.get();
        // Set after launch and checked again after the theme pick, showing that saving the theme
        // keeps other prefs.
        MyApplication.prefsEditor.putString("lang", "en").commit();
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_dashboard);
        Screens.run(500);
        activity.findViewById(R.id.theme_button).performClick();
        Screens.run(500);
        // Position 2 is the third list item, which the assertions below tie to the stored "2" and
        // MODE_NIGHT_YES.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(2);
        Screens.run(500);

        assertEquals("2", MyApplication.prefs.getString("theme", ""));
        assertEquals("en", MyApplication.prefs.getString("lang", ""));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // The screen is made again in the dark configuration.
        assertEquals(Configuration.UI_MODE_NIGHT_YES, app.get().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
    }

    @Test
    public void storedThemeSetsNightModeAtStart() {
        // The two arrays are parallel: themes[i] is expected to give modes[i].
        String[] themes = {"1", "2", "0"};
        int[] modes = {AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM};
        for (int i = 0; i < themes.length; i++) {
            MyApplication.prefsEditor.putString("theme", themes[i]).commit();
            // UNSPECIFIED is set before each launch, so the assertion proves that this launch set
            // the mode, not the previous loop pass.
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
            Screens.launch(true);
            // The theme value is the assertion message, so a failure names the case.
            assertEquals(themes[i], modes[i], AppCompatDelegate.getDefaultNightMode());
        }
    }
}
