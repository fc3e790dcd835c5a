package com.dordafen.metro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.dordafen.metro.kyiv.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** Consent, then ads through the stand-ins: app-open, banners, the rewarded offline prompt. */
@RunWith(RobolectricTestRunner.class)
public class ConsentAdsTest {
    /**
     * Counts the log lines for a tag whose message contains the text.
     */
    static long count(String tag, String text) {
        return ShadowLog.getLogs().stream().filter(log -> log.tag.equals(tag) && log.msg.contains(text)).count();
    }

    /**
     * Android starts the process lifecycle from the manifest's provider; Robolectric only when it is asked for,
     * and keeps it for the whole JVM, observed still by the ad managers of earlier tests' applications.
     */
    static void startProcessLifecycle() {
        LifecycleRegistry lifecycle = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        List<LifecycleObserver> earlier = new ArrayList<>();
        // Observers are collected first, because removing them while iterating the registry's map
        // would change it during the walk.
        for (Map.Entry<LifecycleObserver, ?> observer : ReflectionHelpers.<Iterable<Map.Entry<LifecycleObserver, ?>>>getField(lifecycle, "mObserverMap")) {
            if (observer.getKey() != MyApplication.appOpenManager) earlier.add(observer.getKey());
        }
        for (LifecycleObserver observer : earlier) lifecycle.removeObserver(observer);
        // Asking for the type of the provider's authority makes Robolectric create the provider,
        // which starts the process lifecycle.
        RuntimeEnvironment.getApplication().getContentResolver().getType(Uri.parse("content://com.dordafen.metro.kyiv.lifecycle-process"));
    }

    @Test
    public void consentThenAds() {
        // This must run before the activity is built, so the foreground events reach the app-open
        // manager.
        startProcessLifecycle();
        MainIntroActivity.skipIntro = true;
        ActivityController<MainIntroActivity> controller = Robolectric.buildActivity(MainIntroActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        Screens.run(1000);
        View root = controller.get().getWindow().getDecorView();
        BottomNavigationView tabs = root.findViewById(R.id.navigation);

        // After the consent update the SDK starts and the app-open ad is fetched; banners load on the scheme
        // and in the map panel.
        assertTrue(MyApplication.appOpenManager.isAdAvailable());
        assertTrue(root.findViewById(R.id.scheme_banner).isShown());
        assertEquals(View.VISIBLE, root.findViewById(R.id.botGReklam).getVisibility());

        // The next foreground shows the app-open ad, and a new one is fetched after it closes.
        ShadowLog.clear();
        controller.pause().stop();
        Screens.run(1000);
        // Coming back from stop is the foreground that shows the ad, exactly once.
        controller.restart().resume();
        assertEquals(1, count("AppOpenManager", "Will show ad."));
        Screens.run(1000);
        assertTrue(MyApplication.appOpenManager.isAdAvailable());

        // A route's pages each load a banner; the scheme reloads its own when its tab is entered again.
        ShadowLog.clear();
        MyApplication.fromStation = "102";
        MyApplication.toStation = "202";
        EventBus.getDefault().post(new NavigationEvent("route"));
        Screens.run(1000);
        assertTrue(count("Ads", "banner") > 0);
        // Cleared, so only the scheme's reload of its banner is counted.
        ShadowLog.clear();
        tabs.setSelectedItemId(R.id.map);
        Screens.run(1000);
        tabs.setSelectedItemId(R.id.navigation_home);
        Screens.run(1000);
        assertTrue(count("Ads", "banner") > 0);

        // The map's offline prompt: the rewarded ad, once watched, starts the download.
        tabs.setSelectedItemId(R.id.map);
        Screens.run(1000);
        root.findViewById(R.id.offline).performClick();
        Screens.run(1000);
        assertTrue(root.findViewById(R.id.offline_prompt).isShown());
        MetroMapFragment map = FragmentManager.findFragment(root.findViewById(R.id.reward));
        assertNotNull(map.rewardedAd);
        root.findViewById(R.id.reward).performClick();
        // The rewarded ad is used up by showing it.
        assertNull(map.rewardedAd);
        assertTrue(root.findViewById(R.id.progress).isShown());

        // Destroyed, so this activity takes no part in later tests.
        controller.pause().stop().destroy();
        Screens.run(1000);
    }

    @Test
    public void appOpenAdExpiresAndShowsOnceAtATime() {
        Screens.launch(true);
        AppOpenManager ads = MyApplication.appOpenManager;
        assertTrue(ads.isAdAvailable());

        // Four hours after it loaded the ad is stale: not shown, and a new one is fetched.
        ReflectionHelpers.setField(ads, "loadTime", System.currentTimeMillis() - 4 * 3600 * 1000);
        ShadowLog.clear();
        ads.showAdIfAvailable();
        assertEquals(0, count("AppOpenManager", "Will show ad."));
        Screens.run(1000);
        assertTrue(ads.isAdAvailable());

        // A new start with consent already given asks twice (SDK start, then the consent update): one ad shows.
        Screens.launch(true);
        assertEquals(1, count("AppOpenManager", "Will show ad."));
    }
}
