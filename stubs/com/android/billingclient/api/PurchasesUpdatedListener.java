/*
 * Stand-in for the Google Play Billing Library 1.x (com.android.billingclient:billing), which
 * Maven Central does not serve. It keeps the library's names and signatures for the members the
 * app calls; see BillingClient for how it answers.
 */
package com.android.billingclient.api;

import java.util.List;

/**
 * Hears the outcome of a purchase; purchases is null unless the code is OK.
 */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
