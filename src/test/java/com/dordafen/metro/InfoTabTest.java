/*
 * Drives the info tab end to end under Robolectric with native graphics, so loaded images have
 * real pixels to compare. openInfoTab starts StubServer, launches the activity, switches the
 * bottom navigation to the dashboard item and returns the MainInfoFragment's view. Each check then
 * taps a control and reads what it started, either through clicked or through the latest dialog.
 * The activity field is set by openInfoTab and read by clicked, and tearDown clears the test
 * purchases after each test.
 */
package com.dordafen.metro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.dordafen.metro.kyiv.R;
import com.dordafen.stubserver.StubServer;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The info tab's gallery, banner, texts, contact, rate, privacy and offers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InfoTabTest {
    MainIntroActivity activity;

    /**
     * Must run first in each test, because it sets the activity field that clicked reads; the 1000
     * ms of looper time lets the tab switch and its fragment settle before the view is returned.
     */
    View openInfoTab() throws Exception {
        StubServer.start();
        activity = Screens.launch(true);
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_dashboard);
        Screens.run(1000);
        return Screens.fragment(activity.getSupportFragmentManager(), MainInfoFragment.class).getView();
    }

    /**
     * Returns the next Intent the activity started after the click and 500 ms of looper time, or
     * null if nothing was started; each call takes that Intent off the shadow's queue.
     */
    Intent clicked(View root, int id) {
        root.findViewById(id).performClick();
        Screens.run(500);
        return shadowOf(activity).getNextStartedActivity();
    }

    @After
    public void tearDown() {
        // BillingClient.setTestPurchases is a static setting, so without this reset a purchase
        // made in offersHideOncePurchased would still hide the offers in later tests.
        BillingClient.setTestPurchases(Collections.emptyList());
    }

    @Test
    public void galleryTextsContactRateAndPolicy() throws Exception {
        View root = openInfoTab();
        // The gallery's first page is the img_info entry with the lowest "pos", from the server.
        ViewPager gallery = root.findViewById(R.id.galleryPager);
        // Three gallery pages are expected, one for each img_info entry the server returns.
        assertEquals(3, gallery.getAdapter().getCount());
        ImageView first = gallery.getChildAt(0).findViewById(R.id.img);
        // Picasso delivers its results in batches, 200 ms apart.
        Waits.until(() -> { Screens.run(50); return first.getDrawable() instanceof BitmapDrawable; });
        // The first page's bitmap is matched by its top-left pixel against the colour
        // StationSchemeTest.tileColour gives for that image path.
        assertEquals(StationSchemeTest.tileColour("/uploads/i/i/velykoslav/1.jpg"),
                ((BitmapDrawable) first.getDrawable()).getBitmap().getPixel(0, 0));
        assertEquals("Velykoslav City Guide", ((TextView) root.findViewById(R.id.bannerTitle)).getText().toString());
        assertEquals(View.VISIBLE, root.findViewById(R.id.banner).getVisibility());

        Intent fare = clicked(root, R.id.fare_button);
        // The fare button's Intent is replayed into a real MainInfoText, so the HTML handed to its
        // WebView can be checked.
        MainInfoText page = Robolectric.buildActivity(MainInfoText.class, fare).setup().get();
        assertTrue(shadowOf((WebView) page.findViewById(R.id.web)).getLastLoadDataWithBaseURL().data
                .contains("A ride within one zone costs 12 UAH"));

        // The started Intent wraps the mail Intent in EXTRA_INTENT, as a chooser does; the
        // recipient is the mailto data's scheme-specific part, and the body must carry the
        // device's API level.
        Intent mail = clicked(root, R.id.contact_button).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("info@vendor-site.example", mail.getData().getSchemeSpecificPart());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("OS API Level: 35"));

        root.findViewById(R.id.rate_button).performClick();
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button of the rating dialog must start a view of the store page for this
        // app's package.
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.run(100);
        assertEquals("market://details?id=" + activity.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());

        // The consent stand-in needs no privacy options, so their row is hidden.
        assertEquals(View.GONE, root.findViewById(R.id.gdpr).getVisibility());

        root.findViewById(R.id.policy_button).performClick();
        // 1500 ms gives the popup time to open and its WebView time to receive the policy URL.
        Screens.run(1500);
        // The fragment is looked up again to reach its popup and policy view fields directly.
        MainInfoFragment info = Screens.fragment(activity.getSupportFragmentManager(), MainInfoFragment.class);
        assertTrue(info.policyPopup.isShowing());
        assertEquals("https://vendor-site.example/privacypolicy?appdsg",
                shadowOf((WebView) info.policyView.findViewById(R.id.web)).getLastLoadedUrl());
    }

    @Test
    public void offersHideOncePurchased() throws Exception {
        View root = openInfoTab();
        assertEquals(View.VISIBLE, root.findViewById(R.id.removeads).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.downloadofflinemap).getVisibility());

        // A single acknowledged purchase of metro_remove_ads is meant to hide both the remove-ads
        // offer and the banner.
        BillingClient.setTestPurchases(Collections.singletonList(new Purchase(
                "{\"productId\":\"metro_remove_ads\",\"purchaseState\":0,\"purchaseToken\":\"t\",\"acknowledged\":true}", "")));
        // resumeIntro is called directly rather than through the activity lifecycle; the offers
        // must react within the following 500 ms of looper time.
        activity.resumeIntro();
        Screens.run(500);
        assertEquals(View.GONE, root.findViewById(R.id.removeads).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.banner).getVisibility());
    }
}
