// Stand-in for Google Play Billing (not served here): only the members this app calls; it connects and knows the product, but answers unpaid unless a test sets a purchase.
package com.android.billingclient.api;

public final class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }

    @Override
    public String toString() {
        return "Response Code: " + responseCode;
    }
}
