package com.dordafen.metro;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import java.util.Date;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

/** Prefetches App Open Ads. */
public class AppOpenManager implements LifecycleObserver, Application.ActivityLifecycleCallbacks {
	private String adUnitId;

	private AppOpenAd appOpenAd = null;
	private AppOpenAd.AppOpenAdLoadCallback loadCallback;
	private final MyApplication application;
	private Activity currentActivity;

	/**
	 * Static, so the flag is shared by every instance in the process.
	 */
	private static boolean showingAd = false;
	private long loadTime = 0;

	public AppOpenManager(MyApplication myApplication) {
		this.application = myApplication;
		this.application.registerActivityLifecycleCallbacks(this);
		ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
	}

	/**
	 * Create a new ad request.
	 */
	private AdRequest buildAdRequest() {
		// A request with no extra targeting set.
		return new AdRequest.Builder().build();
	}

	/**
	 * Utility method to check if ad was loaded given number of hours ago.
	 */
	private boolean wasLoadedWithinHours(long numHours) {
		// Uses wall-clock time, so a change to the device clock moves the age; with loadTime 0 the
		// age is the whole epoch and the check fails.
		long dateDifference = (new Date()).getTime() - loadTime;
		long numMilliSecondsPerHour = 3600000;
		// For numHours 4 the limit is 4 * 3600000 = 14400000 ms.
		return (dateDifference < (numMilliSecondsPerHour * numHours));
	}

	/**
	 * Request an ad.
	 */
	public void fetchAd() {
		// Purchased ad removal and the consent check both stop loading before any ad request.
		if (MyApplication.prefs.getBoolean("removeadspurchased", false))
			return;

		if (! MyApplication.consentManager.canRequestAds()) return;

		// Have unused ad, no need to fetch another.
		if (isAdAvailable()) {
			return;
		}

		// A null or empty unit id means no ad unit is set up, so nothing is requested.
		if (MyApplication.startupAdsId == null || MyApplication.startupAdsId.length() == 0) return;

		Log.d("AppOpenManager", "fetchAd");

		loadCallback =
				new AppOpenAd.AppOpenAdLoadCallback() {
					@Override
					public void onAdFailedToLoad(LoadAdError loadAdError) {
						Log.d("AppOpenManager", "onAppOpenAdFailedToLoad: " + loadAdError.toString());
					}

					@Override
					public void onAdLoaded(AppOpenAd ad) {
						Log.d("AppOpenManager", "onAppOpenAdLoaded");
						// Called when an app open ad has loaded.
						appOpenAd = ad;
						// Records when the ad arrived so isAdAvailable can expire it after four
						// hours.
						loadTime = (new Date()).getTime();
					}
				};
		AdRequest request = buildAdRequest();
		adUnitId = MyApplication.startupAdsId;
		AppOpenAd.load(this.application, adUnitId, request, 1, loadCallback);
	}

	/**
	 * Check if ad exists and can be shown.
	 */
	public boolean isAdAvailable() {
		// An ad older than four hours counts as unavailable even though it is still held.
		return appOpenAd != null && wasLoadedWithinHours(4);
	}

	/**
	 * Show the ad if one isn't already showing.
	 */
	public void showAdIfAvailable() {
		// Only show ad if there is not already an app open ad currently showing
		// and an ad is available.

		if (! MyApplication.consentManager.canRequestAds()) return;

		if (MyApplication.prefs.getBoolean("removeadspurchased", false))
			return;

		// showingAd keeps a second ad from opening over one already on screen.
		if (!showingAd && isAdAvailable()) {
			Log.d("AppOpenManager", "Will show ad.");
			FullScreenContentCallback fullScreenContentCallback =
					new FullScreenContentCallback() {
						@Override
						public void onAdDismissedFullScreenContent() {
							// Set the reference to null so isAdAvailable() returns false.
							appOpenAd = null;
							// Clears the flag and prefetches right away, so the next foreground
							// has an ad ready.
							showingAd = false;
							fetchAd();
						}

						@Override
						public void onAdFailedToShowFullScreenContent(AdError adError) {
						}

						@Override
						public void onAdShowedFullScreenContent() {
							showingAd = true;
						}
					};
			appOpenAd.setFullScreenContentCallback(fullScreenContentCallback);
			// currentActivity is null after onActivityDestroyed until another activity starts or
			// resumes.
			appOpenAd.show(currentActivity);
		} else {
			Log.d("AppOpenManager", "Can not show ad.");
			// When no ad can be shown, a load is started for the next time.
			fetchAd();
		}
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle bundle) {

	}

	@Override
	public void onActivityStarted(Activity activity) {
		currentActivity = activity;
	}

	@Override
	public void onActivityResumed(Activity activity) {
		currentActivity = activity;
	}

	@Override
	public void onActivityStopped(Activity activity) {

	}

	@Override
	public void onActivityPaused(Activity activity) {

	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		currentActivity = null;
	}

	/**
	 * ON_START from ProcessLifecycleOwner fires when the whole app comes to the foreground, not
	 * once per activity.
	 */
	@OnLifecycleEvent(Lifecycle.Event.ON_START)
	public void onStart() {
		try {
			showAdIfAvailable();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.d("AppOpenManager", "onStart");
	}
}
