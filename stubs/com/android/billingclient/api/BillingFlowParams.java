// Stand-in for Play Billing's BillingFlowParams: what the purchase screen is to sell or change.
// The stand-in BillingClient can't open that screen, so nothing is kept.
package com.android.billingclient.api;

import java.util.List;

public class BillingFlowParams {

    private BillingFlowParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {

        /**
         * Each setter here ignores its argument and build returns an empty object, so nothing
         * reaches launchBillingFlow, unlike the library, whose params carry the products and offer
         * to the purchase screen.
         */
        public Builder setProductDetailsParamsList(List<ProductDetailsParams> productDetailsParamsList) {
            return this;
        }

        public Builder setSubscriptionUpdateParams(SubscriptionUpdateParams subscriptionUpdateParams) {
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams();
        }
    }

    public static class ProductDetailsParams {

        private ProductDetailsParams() {
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static class Builder {

            public Builder setProductDetails(ProductDetails productDetails) {
                return this;
            }

            public Builder setOfferToken(String offerToken) {
                return this;
            }

            public ProductDetailsParams build() {
                return new ProductDetailsParams();
            }
        }
    }

    public static class SubscriptionUpdateParams {

        private SubscriptionUpdateParams() {
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static class Builder {

            public Builder setOldPurchaseToken(String purchaseToken) {
                return this;
            }

            public Builder setReplaceProrationMode(int replaceProrationMode) {
                return this;
            }

            public SubscriptionUpdateParams build() {
                return new SubscriptionUpdateParams();
            }
        }
    }
}
