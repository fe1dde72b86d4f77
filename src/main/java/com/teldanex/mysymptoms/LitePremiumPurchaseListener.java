package com.teldanex.mysymptoms;

/**
 * The application's listener for the premium purchase of the lite version.
 */
public class LitePremiumPurchaseListener {
    private final MySymptomsApplication application;

    public LitePremiumPurchaseListener(MySymptomsApplication application) {
        this.application = application;
    }
}
