package com.teldanex.mysymptoms;

import android.app.Activity;

import app.reaction.load.BooleanListener;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.Collections;
import java.util.List;

/**
 * The application's listener for the premium purchase of the lite version. It asks the store for
 * the premium upgrade's price, starts its purchase and, only when the store reports the upgrade
 * bought, unlocks the premium features (sessionStarted, which the lite limits read). Anything short
 * of a purchase leaves them locked.
 */
public class LitePremiumPurchaseListener implements PurchasesUpdatedListener {
    /** The store's product id of the premium upgrade. */
    public static final String PREMIUM_SKU = "premium_upgrade";
    private final MySymptomsApplication application;
    /**
     * Built on the first request and kept for every later one.
     */
    private BillingClient billingClient;
    /** Told the outcome of the purchase under way; null when none is. */
    private BooleanListener purchaseListener;

    public LitePremiumPurchaseListener(MySymptomsApplication application) {
        this.application = application;
    }

    /** Runs once the store is connected, or hears the failing code. */
    private abstract static class WhenConnected implements BillingClientStateListener {
        abstract void connected();

        abstract void failed(int responseCode);

        @Override
        public void onBillingSetupFinished(int responseCode) {
            // Any code but OK goes to failed, so each request hears an outcome.
            if (responseCode == BillingClient.BillingResponse.OK) {
                connected();
            } else {
                failed(responseCode);
            }
        }

        @Override
        public void onBillingServiceDisconnected() {
            // The next request connects again
        }
    }

    private void connect(WhenConnected whenConnected) {
        if (billingClient == null) {
            // This object is the client's listener, so purchases from any flow arrive at
            // onPurchasesUpdated.
            billingClient = BillingClient.newBuilder(application).setListener(this).build();
        }
        if (billingClient.isReady()) {
            whenConnected.connected();
        } else {
            billingClient.startConnection(whenConnected);
        }
    }

    /**
     * Asks for the premium upgrade's details; the listener hears them, or the failing code and no
     * list.
     */
    public void queryPremiumDetails(final SkuDetailsResponseListener listener) {
        final SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(Collections.singletonList(PREMIUM_SKU))
                .setType(BillingClient.SkuType.INAPP).build();
        connect(new WhenConnected() {
            @Override
            void connected() {
                billingClient.querySkuDetailsAsync(params, listener);
            }

            @Override
            void failed(int responseCode) {
                // A failing connection reports its code with a null list, which listeners must
                // allow for.
                listener.onSkuDetailsResponse(responseCode, null);
            }
        });
    }

    /**
     * Starts the purchase of the premium upgrade; the listener hears true once it is bought and
     * false when it is not.
     */
    public void purchasePremium(final Activity activity, BooleanListener listener) {
        // A call made while another purchase is under way replaces its listener, which then hears
        // nothing.
        purchaseListener = listener;
        final BillingFlowParams params = BillingFlowParams.newBuilder()
                .setSku(PREMIUM_SKU).setType(BillingClient.SkuType.INAPP).build();
        connect(new WhenConnected() {
            @Override
            void connected() {
                if (billingClient.launchBillingFlow(activity, params) != BillingClient.BillingResponse.OK) {
                    // A flow that fails to launch is reported as false at once.
                    finishPurchase(false);
                }
            }

            @Override
            void failed(int responseCode) {
                finishPurchase(false);
            }
        });
    }

    /**
     * Asks the store for the purchases it holds and unlocks the premium features when the upgrade
     * is among them, as a new purchase does.
     */
    public void restorePurchases() {
        connect(new WhenConnected() {
            @Override
            void connected() {
                Purchase.PurchasesResult held = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                // Held purchases take the same path as new ones, so the upgrade unlocks the same
                // way, and a pending purchase listener also hears the result.
                onPurchasesUpdated(held.getResponseCode(), held.getPurchasesList());
            }

            // A failed connection leaves the premium features as they are and tells nobody.
            @Override
            void failed(int responseCode) {
            }
        });
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        boolean paid = false;
        // A cancelled or failed purchase, or a null list, leaves paid false.
        if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                // Only the upgrade's product id counts; other items are passed over.
                if (PREMIUM_SKU.equals(purchase.getSku())) {
                    paid = true;
                }
            }
        }
        if (paid) {
            // These static flags are only ever set to true here, never cleared.
            MySymptomsApplication.premiumUser = true;
            MySymptomsApplication.sessionStarted = true;
        }
        finishPurchase(paid);
    }

    private void finishPurchase(boolean paid) {
        BooleanListener listener = purchaseListener;
        // Cleared before the call, so a purchase is reported once, even when the listener starts a
        // new one.
        purchaseListener = null;
        if (listener != null) {
            listener.onValueChanged(paid);
        }
    }
}
