package com.android.billingclient.api;

import java.util.Collections;

/**
 * Test-only access to the billing stand-in, which answers unpaid: a test may make it answer with a paid,
 * acknowledged, auto-renewing subscription to the given product.
 */
public final class TestBilling {

    private TestBilling() {
    }

    public static void subscribe(String productId) {
        BillingClient.purchases.add(new Purchase(Collections.singletonList(productId), 1, "token", true, true));
    }

    public static void reset() {
        BillingClient.purchases.clear();
    }
}
