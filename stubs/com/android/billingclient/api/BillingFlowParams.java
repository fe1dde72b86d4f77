/*
 * Stand-in for the Google Play Billing Library 1.x (com.android.billingclient:billing), which
 * Maven Central does not serve. It keeps the library's names and signatures for the members the
 * app calls; see BillingClient for how it answers.
 */
package com.android.billingclient.api;

/**
 * Which product a purchase is for.
 */
public class BillingFlowParams {
    private String sku;

    public String getSku() {
        return sku;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /** Builds the parameters. */
    public static class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSku(String sku) {
            params.sku = sku;
            return this;
        }

        public Builder setType(String type) {
            // Every product here is an in-app product, so the type is not kept
            return this;
        }

        public BillingFlowParams build() {
            return params;
        }
    }
}
