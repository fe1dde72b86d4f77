/*
 * Stand-in for the Google Play Billing Library 1.x (com.android.billingclient:billing), which
 * Maven Central does not serve. It keeps the library's names and signatures for the members the
 * app calls; see BillingClient for how it answers.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Which products' details to ask for.
 */
public class SkuDetailsParams {
    private List<String> skus = new ArrayList<String>();

    public List<String> getSkusList() {
        return skus;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /** Builds the parameters. */
    public static class Builder {
        private final SkuDetailsParams params = new SkuDetailsParams();

        public Builder setSkusList(List<String> skus) {
            params.skus = new ArrayList<String>(skus);
            return this;
        }

        public Builder setType(String type) {
            // Every product here is an in-app product, so the type is not kept
            return this;
        }

        public SkuDetailsParams build() {
            return params;
        }
    }
}
