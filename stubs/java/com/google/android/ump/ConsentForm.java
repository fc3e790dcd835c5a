// Stand-in for Google's User Messaging Platform (not served here): only the members this app calls; a consent update succeeds and allows ads.
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
