// Stand-in for Google's AdMob SDK (not served here): only the members this app calls; ads "load" and "show" by calling back.
package com.google.android.gms.ads;

public final class LoadAdError extends AdError {
    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
