package com.dordafen.metro;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

/**
 * Ad switches read across the app: the remove-ads purchase, the consent, and whether ads may show.
 * ready forces the intro and skips the saved routes; initialized drops the offline-map prompt.
 * Nothing in the app sets ready and initialized.
 */
public class AdsState {
    /** Ads were removed by the purchase. */
    public static final Supplier<Boolean> isFree = () -> MyApplication.prefs.getBoolean("removeadspurchased", false);
    /** Ads may not be requested: no consent yet. */
    public static final Supplier<Boolean> disabled = () -> !MyApplication.consentManager.canRequestAds();
    /** Ads may show: consent given and not removed. */
    public static final Supplier<Boolean> adsAllowed = () -> !disabled.get() && !isFree.get();

    /**
     * Atomic, so a value set on one thread is seen by readers on others. Starts false: the intro
     * is not forced and saved routes show.
     */
    public static final AtomicBoolean ready = new AtomicBoolean(false);
    /**
     * Starts false, so the offline-map prompt stays until this is set.
     */
    public static final AtomicBoolean initialized = new AtomicBoolean(false);
}
