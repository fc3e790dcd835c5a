/*
 * Launches the app without skipping the intro, checks that the first pager page shows a bitmap
 * image, then swipes to the main page. There the home tab must be selected and a MetroMapView must
 * hold one line per "jlines" entry.
 */
package com.dordafen.metro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.dordafen.metro.kyiv.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app starts on the intro page; swiped away, the main page shows the scheme. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void introThenScheme() throws Exception {
        // false keeps the intro, so the pager starts on page 0.
        MainIntroActivity activity = Screens.launch(false);
        ViewPager pager = activity.findViewById(R.id.container);
        assertEquals(0, pager.getCurrentItem());
        ImageView image = activity.findViewById(R.id.img0);
        assertTrue(image.isShown() && image.getDrawable() instanceof BitmapDrawable);

        Screens.swipeTo(pager, 1);
        // Reaching page 1 sets skipIntro, so later starts skip the intro.
        assertTrue(MainIntroActivity.skipIntro);
        assertEquals(1, pager.getCurrentItem());
        BottomNavigationView tabs = activity.findViewById(R.id.navigation);
        assertEquals(R.id.navigation_home, tabs.getSelectedItemId());
        MetroMapView scheme = Screens.find(activity.getWindow().getDecorView(), MetroMapView.class);
        assertNotNull(scheme);
        assertEquals(MyApplication.metroData.getJSONArray("jlines").length(), scheme.lines.length());
    }
}
