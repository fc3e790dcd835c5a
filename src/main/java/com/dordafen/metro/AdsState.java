package com.dordafen.metro;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

/**
 * Ad switches read across the app. The first three follow the live state: the remove-ads purchase
 * and the consent. ready and initialized hold back the intro animation, the saved-state restore and
 * the offline-map prompt; nothing in the app turns them on, so they stay off.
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
