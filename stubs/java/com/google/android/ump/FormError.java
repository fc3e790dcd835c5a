// Stand-in for Google's User Messaging Platform (not served here): only the members this app calls; a consent update succeeds and allows ads.
package com.google.android.ump;

/** The stand-in's consent never fails, so it makes no error; the app reads its code and message. */
public abstract class FormError {
    public abstract int getErrorCode();

    public abstract String getMessage();
}
