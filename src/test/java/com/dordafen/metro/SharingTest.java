/*
 * Checks both share buttons. Each click must start a chooser that wraps a plain-text ACTION_SEND.
 * The route text from the map is then parsed back into a browsable VIEW intent, resolved to
 * MainIntroActivity and opened. That proves the shared link restores stations 101 and 205.
 */
package com.dordafen.metro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.dordafen.metro.kyiv.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The map shares the route's link, which opens the app on that route; the info tab shares the app. */
@RunWith(RobolectricTestRunner.class)
public class SharingTest {
    static Intent shared(MainIntroActivity activity, int buttonId) {
        // Pending started intents are cleared first, so getNextStartedActivity returns the chooser
        // this click started and not one queued by an earlier step.
        shadowOf(activity).clearNextStartedActivities();
        activity.findViewById(buttonId).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send;
    }

    @Test
    public void routeLinkAndAppLink() {
        MainIntroActivity activity = DeepLinkTest.open(DeepLinkTest.link("#map/101/205"));
        String text = shared(activity, R.id.sharebutton).getStringExtra(Intent.EXTRA_TEXT);
        assertEquals("My route\nhttps://transit-maps.example/velykoslav/#map/101/205", text);
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_dashboard);
        // Lets the tab switch settle, so share_button is on screen before shared() clicks it.
        Screens.run(500);
        assertEquals("http://play.google.com/store/apps/details?id=com.dordafen.metro." + MyApplication.appName,
                shared(activity, R.id.share_button).getStringExtra(Intent.EXTRA_TEXT));

        // The shared link is one the app opens, and it routes the same trip.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(text.split("\n")[1])).addCategory(Intent.CATEGORY_BROWSABLE);
        // Flags 0 means the match must come from a manifest intent filter for a BROWSABLE VIEW of
        // this URL.
        ResolveInfo handler = activity.getPackageManager().resolveActivity(link, 0);
        assertEquals(MainIntroActivity.class.getName(), handler.activityInfo.name);
        // Both stations are emptied first, so the final assertion shows that this link set them
        // and not the first open.
        MyApplication.fromStation = "";
        MyApplication.toStation = "";
        // text.split("\n")[1] above took the URL line, skipping "My route".
        DeepLinkTest.open(link);
        assertEquals("101-205", MyApplication.fromStation + "-" + MyApplication.toStation);
    }
}
