/*
 * Stand-in for the Google Play Billing Library 1.x (com.android.billingclient:billing), which
 * Maven Central does not serve. It keeps the library's names and signatures for the members the
 * app calls; see BillingClient for how it answers.
 */
package com.android.billingclient.api;

/**
 * A purchase made.
 */
public class Purchase {
    private final String sku;

    Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
