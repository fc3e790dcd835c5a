package com.dordafen.metro;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

/**
 * Ad switches read across the app. The first three follow the live state: the remove-ads purchase
 * and the consent. ready and initialized follow no ad: ready shows the intro again even once seen,
 * holds it still and skips the saved routes (and the uncalled onIntroSkipped would post a fixed
 * route); initialized drops the offline-map prompt with its rewarded ad. Together that is a fixed
 * screen, not an ad's state: an app-open ad is held again after every foreground, so ready as "ad
 * available" would force the intro back on and wipe the saved routes at later starts, and
 * initialized as "SDK started" would stop the rewarded ad just when it can load. Nothing in the
 * app turns them on, so they stay off.
 */
public class AdsState {
    /** Ads were removed by the purchase. */
    public static final Supplier<Boolean> isFree = () -> MyApplication.prefs.getBoolean("removeadspurchased", false);
    /** Ads may not be requested: no consent yet. */
    public static final Supplier<Boolean> disabled = () -> !MyApplication.billingManager.canRequestAds();
    /** Ads may show: consent given and not removed. */
    public static final Supplier<Boolean> adsAllowed = () -> !disabled.get() && !isFree.get();

    public static final AtomicBoolean ready = new AtomicBoolean(false);
    public static final AtomicBoolean initialized = new AtomicBoolean(false);
}
