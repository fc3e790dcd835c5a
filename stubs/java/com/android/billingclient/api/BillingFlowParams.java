// Stand-in for Google Play Billing (not served here): only the members this app calls; it connects and knows the product, but answers unpaid unless a test sets a purchase.
package com.android.billingclient.api;

import java.util.List;

/** The flow always ends cancelled here, so what it would sell is not kept. */
public final class BillingFlowParams {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        public Builder setProductDetailsParamsList(List<ProductDetailsParams> productDetailsParamsList) {
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams();
        }
    }

    public static final class ProductDetailsParams {
        public static Builder newBuilder() {
            return new Builder();
        }

        public static class Builder {
            public Builder setProductDetails(ProductDetails productDetails) {
                return this;
            }

            public ProductDetailsParams build() {
                return new ProductDetailsParams();
            }
        }
    }
}
