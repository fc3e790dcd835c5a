// Stand-in for Google's AdMob SDK (not served here): only the members this app calls; ads "load" and "show" by calling back.
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.AdLoadCallback;

public abstract class InterstitialAdLoadCallback extends AdLoadCallback<InterstitialAd> {
}
