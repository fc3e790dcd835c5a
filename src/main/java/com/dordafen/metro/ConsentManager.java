package com.dordafen.metro;

import android.app.Activity;
import android.content.Context;

/**
 * Manages the user's consent status and the consent forms.
 */
public final class ConsentManager {
    
    /**
     * Holds the first instance created. Later calls reuse it and ignore their context argument.
     */
    private static ConsentManager instance;
    private final t5.c_2 consentInformation;

    public interface ConsentCallback {
        void onFormError(t5.e_2 formError);
    }
    
    private ConsentManager(Context context) {
        // Get consent information instance
        consentInformation = t5.f_2.a(context);
    }
    
    /**
     * Not synchronized, so two threads calling this at once could each build an instance.
     */
    public static ConsentManager getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentManager(context);
        }
        return instance;
    }

    private static void notifyDismissed(ConsentCallback callback, t5.e_2 formError) {
        callback.onFormError(formError);
    }

    /**
     * Shows the consent form only if one is required. The callback gets the form error, or null
     * when nothing failed.
     */
    private static void loadConsentForm(Activity activity, ConsentCallback callback) {
        t5.f_2.b(activity, formError -> {
            notifyDismissed(callback, formError);
        });
    }

    private static void notifyFailed(ConsentCallback callback, t5.e_2 error) {
        callback.onFormError(error);
    }
    /** Returns true if the current consent status allows requesting ads. */
    public boolean canRequestAds() {
        return consentInformation.c();
    }

    /**
     * Requests consent info update and shows the consent form if required.
     */
    public void requestConsentUpdate(Activity activity, ConsentCallback callback) {
        // The two hex strings are added through the builder's a(...) calls, alongside c(1).
        t5.a_2 params = new t5.a_2.a_3(activity)
                .c(1)
                .a("403CE6B7AEFBF6FA93B464C7D8AE4C2A")
                .a("F866E9C540FBBB16C665A0244C4E8B9D")
                .b();
        t5.d_2 request = new t5.d_2.a_2()
                .b(params)
                .a();
        // The success callback always goes on to loadConsentForm. The failure callback only
        // reports the error, and no form is shown.
        consentInformation.a(activity, request,
            () -> {
                // Request succeeded, load form if required
                loadConsentForm(activity, callback);
            },
            formError -> notifyFailed(callback, formError)
        );
    }

    public boolean isPrivacyOptionsRequired() {
        return consentInformation.b() ==
                t5.c_2.c_3.REQUIRED;
    }

    public void showPrivacyOptionsForm(Activity activity, t5.b_2.a_2 listener) {
        t5.f_2.c(activity, listener);
    }
}
