/*
 * Drives the remove-ads purchase through BillingClient, whose purchases each test sets with
 * setTestPurchases, and checks the outcome through the stored preference, the visible views and
 * the log lines ShadowLog captures. purchase builds a Purchase from its JSON, and logged searches
 * the captured logs by tag and substring. The first test goes from a cancelled flow to a purchase
 * found on resume, then checks that no ad shows or loads. The second checks that a pending
 * remove-ads purchase and a purchase of another product are both left unacknowledged.
 */
package com.dordafen.metro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.dordafen.metro.kyiv.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The remove-ads purchase through the billing stand-in, which stays unpaid unless a test sets a purchase. */
@RunWith(RobolectricTestRunner.class)
public class RemoveAdsTest {
    @After
    public void tearDown() {
        // Resetting after each test keeps a purchase set in one test from making later tests start
        // as paid.
        BillingClient.setTestPurchases(Collections.emptyList());
    }

    static Purchase purchase(String product, int state) throws Exception {
        // The tests use state 0 for a bought purchase and 4 for a pending one. The token joins
        // product and state, so purchase("metro_remove_ads", 0) gets "metro_remove_ads0"; the
        // signature is empty.
        return new Purchase("{\"productId\":\"" + product + "\",\"purchaseState\":" + state + ",\"purchaseToken\":\"" + product + state + "\"}", "");
    }

    static boolean logged(String tag, String text) {
        // Logs accumulate until ShadowLog.clear, so a match may come from any earlier step unless
        // the test clears first.
        return ShadowLog.getLogs().stream().anyMatch(log -> log.tag.equals(tag) && log.msg.contains(text));
    }

    @Test
    public void cancelledThenBoughtRemovesAds() throws Exception {
        MainIntroActivity.skipIntro = true;
        ActivityController<MainIntroActivity> controller = Robolectric.buildActivity(MainIntroActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        Screens.run(1000);
        View root = controller.get().getWindow().getDecorView();
        ((BottomNavigationView) root.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_dashboard);
        Screens.run(1000);

        // The flow ends cancelled: logged, and nothing changes.
        root.findViewById(R.id.removeads_button).performClick();
        Screens.run(1000);
        assertTrue(logged("FirebaseAnalytics", "purchase_canceled"));
        assertFalse(MyApplication.prefs.getBoolean("removeadspurchased", false));
        assertTrue(root.findViewById(R.id.removeads).isShown());

        // Bought elsewhere: the app finds it when it resumes, acknowledges and stores it, and the ads go.
        Purchase bought = purchase("metro_remove_ads", 0);
        BillingClient.setTestPurchases(Collections.singletonList(bought));
        // Pausing and resuming is what makes the app look up purchases again and find the one just
        // set.
        controller.pause().resume();
        Screens.run(1000);
        assertTrue(bought.isAcknowledged());
        assertTrue(MyApplication.prefs.getBoolean("removeadspurchased", false));
        assertFalse(root.findViewById(R.id.removeads).isShown());
        assertEquals(View.GONE, root.findViewById(R.id.removeadsbutton).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.botGReklam).getVisibility());

        // The offline map downloads at once, with no ad and no question.
        ShadowLog.clear();
        root.findViewById(R.id.downloadofflinemap_button).performClick();
        assertTrue(root.findViewById(R.id.progress).isShown());
        assertFalse(logged("map", "Ad was shown."));
        // Asks the app-open manager directly; with the flag stored it must not log that it will
        // show an ad.
        MyApplication.appOpenManager.showAdIfAvailable();
        assertFalse(logged("AppOpenManager", "Will show ad."));

        // A later start loads no ad at all.
        ShadowLog.clear();
        // A second launch reads the same preferences, so the stored flag still holds.
        Screens.launch(true);
        assertFalse(logged("Ads", "banner") || logged("map", "Ad was loaded.") || logged("AppOpenManager", "fetchAd"));
    }

    @Test
    public void acknowledgesOnlyPurchasedRemoveAds() throws Exception {
        Purchase pending = purchase("metro_remove_ads", 4);
        Purchase other = purchase("metro_other", 0);
        BillingClient.setTestPurchases(Arrays.asList(pending, other));
        Screens.launch(true);
        // The other product still reaches the billing log, yet is not acknowledged.
        assertTrue(logged("billing ---> ", "metro_other"));
        assertFalse(pending.isAcknowledged() || other.isAcknowledged());
        assertFalse(MyApplication.prefs.getBoolean("removeadspurchased", false));
    }
}
