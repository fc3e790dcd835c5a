/*
 * Keeps one shared ConsentInformation for the app and wraps the User Messaging Platform consent
 * flow. requestConsentUpdate first refreshes the consent information and, only once that succeeds,
 * asks the platform to load and show the consent form if it is needed. The outcome of either step
 * goes to a single ConsentCallback. canRequestAds and the privacy-options methods read the state
 * that the last update left behind.
 */
package com.dordafen.metro;

import android.app.Activity;
import android.content.Context;

import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

/**
 * Manages the user's consent status and the consent forms.
 */
public final class ConsentManager {
    
    /**
     * The first call to getInstance fills this. The Context from that first call is the one used,
     * and later Contexts are ignored.
     */
    private static ConsentManager instance;
    private final ConsentInformation consentInformation;

    /**
     * onFormError is the only callback, so it is reached both when the info update fails and when
     * the form step finishes. The argument is passed on from the platform unchanged.
     */
    public interface ConsentCallback {
        void onFormError(FormError formError);
    }
    
    private ConsentManager(Context context) {
        // Get consent information instance
        consentInformation = UserMessagingPlatform.getConsentInformation(context);
    }
    
    public static ConsentManager getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentManager(context);
        }
        return instance;
    }

    /**
     * Static because it needs only the Activity and the callback. Whether a form actually appears
     * is decided by the platform.
     */
    private static void loadConsentForm(Activity activity, ConsentCallback callback) {
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, formError -> {
            callback.onFormError(formError);
        });
    }

    /** Returns true if the current consent status allows requesting ads. */
    public boolean canRequestAds() {
        return consentInformation.canRequestAds();
    }

    /**
     * Requests consent info update and shows the consent form if required.
     */
    public void requestConsentUpdate(Activity activity, ConsentCallback callback) {
        // The two hex strings are added through addTestDeviceHashedId, alongside setDebugGeography(1).
        ConsentDebugSettings params = new ConsentDebugSettings.Builder(activity)
                .setDebugGeography(1)
                .addTestDeviceHashedId("40EA298967D0235FF04D09CB51DF6D2E")
                .addTestDeviceHashedId("F816EA759DBC4623EDA01D531D1AF783")
                .build();
        ConsentRequestParameters request = new ConsentRequestParameters.Builder()
                .setConsentDebugSettings(params)
                .build();
        // The form step runs only in the success lambda, so a failed update never shows a form.
        consentInformation.requestConsentInfoUpdate(activity, request,
            () -> {
                // Request succeeded, load form if required
                loadConsentForm(activity, callback);
            },
            formError -> callback.onFormError(formError)
        );
    }

    /**
     * Any status other than REQUIRED returns false, including a status that has not been
     * determined yet.
     */
    public boolean isPrivacyOptionsRequired() {
        return consentInformation.getPrivacyOptionsRequirementStatus() ==
                ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    }

    public void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        UserMessagingPlatform.showPrivacyOptionsForm(activity, listener);
    }
}
