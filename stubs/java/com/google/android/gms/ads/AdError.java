// Stand-in for Google's AdMob SDK (not served here): only the members this app calls; ads "load" and "show" by calling back.
package com.google.android.gms.ads;

public class AdError {
    private final String message;

    public AdError(int code, String message, String domain) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
