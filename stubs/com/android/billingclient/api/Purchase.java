/*
 * Stand-in for the Google Play Billing Library 1.x (com.android.billingclient:billing), which
 * Maven Central does not serve. It keeps the library's names and signatures for the members the
 * app calls; see BillingClient for how it answers.
 */
package com.android.billingclient.api;

import java.util.List;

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

    /** The answer to a query of the purchases held. */
    public static class PurchasesResult {
        private final int responseCode;
        private final List<Purchase> purchases;

        PurchasesResult(int responseCode, List<Purchase> purchases) {
            this.responseCode = responseCode;
            this.purchases = purchases;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }
}
