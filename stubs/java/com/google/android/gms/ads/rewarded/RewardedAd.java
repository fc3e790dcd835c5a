// Stand-in for Google's AdMob SDK (not served here): only the members this app calls; ads "load" and "show" by calling back.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

/**
 * Unlike AdMob, show grants the reward at once, with no ad watched, and dismisses the ad before
 * returning.
 */
public class RewardedAd {
    private FullScreenContentCallback callback;

    public static void load(Context context, String adUnitId, AdRequest adRequest, RewardedAdLoadCallback loadCallback) {
        new Handler(Looper.getMainLooper()).post(() -> loadCallback.onAdLoaded(new RewardedAd()));
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity, OnUserEarnedRewardListener rewardListener) {
        if (callback != null) callback.onAdShowedFullScreenContent();
        rewardListener.onUserEarnedReward(new RewardItem() {});
        if (callback != null) callback.onAdDismissedFullScreenContent();
    }
}
