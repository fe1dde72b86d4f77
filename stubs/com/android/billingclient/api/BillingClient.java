/*
 * Stand-in for the Google Play Billing Library 1.x (com.android.billingclient:billing), which
 * Maven Central does not serve. It keeps the library's names and signatures for the members the
 * app calls; see BillingClient for how it answers.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The billing client. No store is reached: the connection is set up at once; product details
 * are answered for the products a test has offered with offerProduct (none otherwise); every
 * purchase is refused with BILLING_UNAVAILABLE, nothing bought, unless a test has called
 * approveNextPurchase. The store holds the purchases that went through, and queryPurchases lists
 * them. Answers come on the main thread, as the library's do.
 */
public class BillingClient {
    /** Response codes. */
    public interface BillingResponse {
        int OK = 0;
        int BILLING_UNAVAILABLE = 3;
    }

    /** Product types. */
    public interface SkuType {
        String INAPP = "inapp";
    }

    /** Prices of the products offered, by product id. */
    private static final Map<String, String> offered = new LinkedHashMap<String, String>();
    /** Whether the next purchase goes through. */
    private static boolean approveNext;
    /** The purchases that went through. */
    private static final List<Purchase> owned = new ArrayList<Purchase>();

    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** For tests: offers a product at a price. */
    public static synchronized void offerProduct(String sku, String price) {
        offered.put(sku, price);
    }

    /** For tests: lets the next purchase go through. */
    public static synchronized void approveNextPurchase() {
        approveNext = true;
    }

    /** For tests: no products offered, no purchase approved, nothing bought. */
    public static synchronized void reset() {
        offered.clear();
        approveNext = false;
        owned.clear();
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * This always succeeds at once and never calls onBillingServiceDisconnected, unlike the
     * library.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        ready = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                stateListener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final List<SkuDetails> details = new ArrayList<SkuDetails>();
        synchronized (BillingClient.class) {
            for (String sku : params.getSkusList()) {
                if (offered.containsKey(sku)) {
                    details.add(new SkuDetails(offered.get(sku)));
                }
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onSkuDetailsResponse(BillingResponse.OK, details);
            }
        });
    }

    /**
     * Starts a purchase; the outcome goes to the PurchasesUpdatedListener.
     */
    public int launchBillingFlow(Activity activity, final BillingFlowParams params) {
        final boolean approved;
        synchronized (BillingClient.class) {
            approved = approveNext && offered.containsKey(params.getSku());
            approveNext = false;
            if (approved) {
                owned.add(new Purchase(params.getSku()));
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (approved) {
                    listener.onPurchasesUpdated(BillingResponse.OK, Collections.singletonList(new Purchase(params.getSku())));
                } else {
                    listener.onPurchasesUpdated(BillingResponse.BILLING_UNAVAILABLE, null);
                }
            }
        });
        // This is always OK here. The library returns the launch's own code, for example
        // SERVICE_DISCONNECTED when not connected.
        return BillingResponse.OK;
    }

    /** The purchases the store holds. */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        synchronized (BillingClient.class) {
            return new Purchase.PurchasesResult(BillingResponse.OK, new ArrayList<Purchase>(owned));
        }
    }

    /** Builds a client. */
    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            // Neither a context nor a listener is required here. The library's build() throws
            // without either.
            return new BillingClient(listener);
        }
    }
}
