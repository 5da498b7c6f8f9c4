// Stand-in for Play Billing's Purchase: a bought subscription. Only code in this package (a test)
// can make one; purchase state 1 is PURCHASED.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
    private final List<String> products;
    private final int purchaseState;
    private final String purchaseToken;
    private final boolean autoRenewing;
    private final boolean acknowledged;

    Purchase(List<String> products, int purchaseState, String purchaseToken, boolean autoRenewing,
             boolean acknowledged) {
        this.products = products;
        this.purchaseState = purchaseState;
        this.purchaseToken = purchaseToken;
        this.autoRenewing = autoRenewing;
        this.acknowledged = acknowledged;
    }

    public List<String> getProducts() {
        return products;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }
}
