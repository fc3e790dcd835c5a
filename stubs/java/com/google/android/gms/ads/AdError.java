// Stand-in for Google's AdMob SDK (not served here): only the members this app calls; ads "load" and "show" by calling back.
package com.google.android.gms.ads;

/** The stand-in's ads never fail, so it makes no error; the app reads its message. */
public abstract class AdError {
    public abstract String getMessage();
}
