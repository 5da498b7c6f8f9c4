// Stand-in for Play Billing's AcknowledgePurchaseParams: which purchase to acknowledge. The
// stand-in BillingClient acknowledges whatever is asked, so nothing is kept.
package com.android.billingclient.api;

public class AcknowledgePurchaseParams {

    private AcknowledgePurchaseParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {

        public Builder setPurchaseToken(String purchaseToken) {
            return this;
        }

        public AcknowledgePurchaseParams build() {
            return new AcknowledgePurchaseParams();
        }
    }
}
