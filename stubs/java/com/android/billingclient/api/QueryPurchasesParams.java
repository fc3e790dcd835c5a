// Stand-in for Google Play Billing (not served here): only the members this app calls; it connects and knows the product, but answers unpaid unless a test sets a purchase.
package com.android.billingclient.api;

/** The store here holds only in-app purchases, so the type is not kept. */
public final class QueryPurchasesParams {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        public Builder setProductType(String productType) {
            return this;
        }

        public QueryPurchasesParams build() {
            return new QueryPurchasesParams();
        }
    }
}
