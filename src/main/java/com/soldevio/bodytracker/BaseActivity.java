/*
 * Base for the app's screens. It sets the subclass layout, loads the shared typefaces and styles
 * the toolbar title, and it also wraps a Play Billing client for two subscriptions.
 * initBillingClient must run before any other billing method, because they dereference
 * billingClient directly. It starts a connection, and on success queryPurchases runs, which feeds
 * processPurchases and stores the unlimited flag in MainPreferences. Billing callbacks arrive off
 * the UI thread, so each result is handed to one of the empty hook methods through runOnUiThread,
 * and subclasses override the hooks they need. getAdSize sizes an adaptive banner to the screen
 * width.
 */
package com.soldevio.bodytracker;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.soldevio.bodytracker.settings.MainPreferences;
import com.google.android.gms.ads.AdSize;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Values a subclass returns from getActivityType. Only ACTIVITY_INTRO changes behaviour here,
     * by skipping the toolbar lookup.
     */
    public static final int ACTIVITY_BACK = 1;
    public static final int ACTIVITY_INTRO = 2;
    public static final int ACTIVITY_MAIN = 0;
    private BillingClient billingClient;
    protected Typeface fontBlack;
    protected Typeface fontBold;
    protected Typeface fontLight;
    protected Typeface fontText;
    protected Typeface fontTitle;
    /**
     * True when either subscription is purchased and auto-renewing. The numbered variants track
     * the products built from subscription_monthly (1) and subscription_yearly (2) separately.
     */
    protected boolean isAutoRenewEnabled;
    protected boolean isAutoRenewEnabled1;
    protected boolean isAutoRenewEnabled2;
    protected boolean isSubscribed1;
    protected boolean isSubscribed2;
    /**
     * True when at least one of the two subscriptions is in the purchased state. It is written to
     * MainPreferences each time purchases are processed.
     */
    protected boolean isUnlimited;
    /**
     * Filled by querySkuDetails and keyed by product id. It stays empty until that query succeeds.
     */
    protected Map<String, ProductDetails> productDetailsMap;
    protected String purchaseToken;
    /**
     * Tokens of the purchased monthly and yearly subscriptions, or empty when there is none. A
     * subclass can pass one to update to replace that subscription.
     */
    protected String purchaseToken1;
    protected String purchaseToken2;
    /**
     * Product ids in fixed order: index 0 is skuSub1 and index 1 is skuSub2. querySkuDetails
     * relies on both this size and this order.
     */
    private List<String> skuList;
    protected String skuSub1;
    protected String skuSub2;
    protected TextView toolBarTitle;

    /**
     * Read during onCreate before any subclass initialisation runs, so the value must not depend
     * on state set later.
     */
    protected abstract int getActivityType();

    protected abstract int getLayout();

    /**
     * Order matters here: the layout must be set before initToolBar looks up the title view, and
     * the fonts must be loaded before the title typeface is applied.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayout());
        initFonts();
        initToolBar();
    }

    private void initFonts() {
        // Each font path comes from a string resource and is read from the APK assets. A missing
        // asset makes createFromAsset throw, which fails onCreate.
        this.fontTitle = Typeface.createFromAsset(getApplicationContext().getAssets(), getString(R.string.custom_font_title));
        this.fontText = Typeface.createFromAsset(getApplicationContext().getAssets(), getString(R.string.custom_font));
        this.fontLight = Typeface.createFromAsset(getApplicationContext().getAssets(), getString(R.string.custom_font_light));
        this.fontBold = Typeface.createFromAsset(getApplicationContext().getAssets(), getString(R.string.custom_font_bold));
        this.fontBlack = Typeface.createFromAsset(getAssets(), getString(R.string.custom_font_black));
    }

    private void initToolBar() {
        // Every non-intro layout must contain a view with id toolbarTitle, or setTypeface is
        // called on null.
        if (getActivityType() != ACTIVITY_INTRO) {
            this.toolBarTitle = findViewById(R.id.toolbarTitle);
            this.toolBarTitle.setTypeface(this.fontTitle);
        }
    }

    public void initBillingClient() {
        // Resets all subscription state to nothing owned, so values from an earlier connection do
        // not linger until the purchase query returns.
        this.skuList = new ArrayList();
        this.productDetailsMap = new HashMap();
        // Each product id is the runtime package name, a dot, then the string resource, so the ids
        // follow the application id.
        this.skuSub1 = getPackageName() + "." + getResources().getString(R.string.subscription_monthly);
        this.skuSub2 = getPackageName() + "." + getResources().getString(R.string.subscription_yearly);
        this.skuList.add(this.skuSub1);
        this.skuList.add(this.skuSub2);
        this.isUnlimited = false;
        this.isSubscribed1 = false;
        this.isSubscribed2 = false;
        this.isAutoRenewEnabled = false;
        this.isAutoRenewEnabled1 = false;
        this.isAutoRenewEnabled2 = false;
        this.purchaseToken = "";
        this.purchaseToken1 = "";
        this.purchaseToken2 = "";
        // Ends and drops any earlier client before a new one is built, so repeated calls do not
        // leave a second connection open.
        resetBillingClient();
        // The client needs pending purchases enabled to build. The listener receives the results
        // of flows launched by subscribe and update.
        this.billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(new PurchasesUpdatedListener() {
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                // Response code 0 is OK. Any other code, including a user cancel, leaves the
                // stored subscription state untouched and is passed to onPurchaseFailed.
                if (billingResult.getResponseCode() == 0) {
                    BaseActivity.this.processPurchases(purchases);
                    BaseActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            BaseActivity.this.onPurchaseSucceeded();
                        }
                    });
                    return;
                }
                BaseActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        BaseActivity.this.onPurchaseFailed(billingResult.getResponseCode());
                    }
                });
            }
        }).build();
        // Connecting is asynchronous. Queries and purchases need the connected state that
        // onBillingSetupFinished checks for.
        this.billingClient.startConnection(new BillingClientStateListener() {
            public void onBillingServiceDisconnected() {
                BaseActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        BaseActivity.this.onConnectionFailed();
                    }
                });
            }

            public void onBillingSetupFinished(BillingResult billingResult) {
                // Connection state 2 is CONNECTED. Purchases are queried only when both that state
                // and an OK result hold; if either fails, onConnectionFailed runs.
                if (BaseActivity.this.billingClient.getConnectionState() != 2) {
                    BaseActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            BaseActivity.this.onConnectionFailed();
                        }
                    });
                } else if (billingResult.getResponseCode() == 0) {
                    BaseActivity.this.queryPurchases();
                } else {
                    BaseActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            BaseActivity.this.onConnectionFailed();
                        }
                    });
                }
            }
        });
    }

    /**
     * Does nothing when no client exists. The connection is ended only if the client is ready, and
     * the field is then always cleared.
     */
    public void resetBillingClient() {
        BillingClient billingClient2 = this.billingClient;
        if (billingClient2 != null) {
            if (billingClient2.isReady()) {
                this.billingClient.endConnection();
            }
            this.billingClient = null;
        }
    }

    /**
     * Needs a connected client, otherwise onConnectionFailed is posted. Only subscription
     * purchases ("subs") are requested, and a non-OK result is also reported as a connection
     * failure.
     */
    public void queryPurchases() {
        if (this.billingClient.getConnectionState() == 2) {
            this.billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("subs").build(), new PurchasesResponseListener() {
                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                    if (billingResult.getResponseCode() == 0) {
                        // processPurchases runs on the billing callback thread before the hook is
                        // posted, so the flags are already updated when onQueryPurchasesSucceeded
                        // runs.
                        BaseActivity.this.processPurchases(purchases);
                        BaseActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                BaseActivity.this.onQueryPurchasesSucceeded();
                            }
                        });
                        return;
                    }
                    BaseActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            BaseActivity.this.onConnectionFailed();
                        }
                    });
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                public void run() {
                    BaseActivity.this.onConnectionFailed();
                }
            });
        }
    }

    /**
     * Requests details for both products. Success needs an OK code and at least as many results as
     * skuList holds. For example, one product returned out of two counts as a failure and reports
     * code 0 to onQuerySkuDetailsFailed.
     */
    public void querySkuDetails() {
        if (this.billingClient.getConnectionState() == 2) {
            ImmutableList<QueryProductDetailsParams.Product> productList = ImmutableList.of(QueryProductDetailsParams.Product.newBuilder().setProductId(this.skuList.get(0)).setProductType("subs").build(), QueryProductDetailsParams.Product.newBuilder().setProductId(this.skuList.get(1)).setProductType("subs").build());
            this.billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(productList).build(), new ProductDetailsResponseListener() {
                public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                    if (billingResult.getResponseCode() != 0) {
                        BaseActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                BaseActivity.this.onQuerySkuDetailsFailed(billingResult.getResponseCode());
                            }
                        });
                    } else if (productDetailsList == null || productDetailsList.size() < BaseActivity.this.skuList.size()) {
                        BaseActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                BaseActivity.this.onQuerySkuDetailsFailed(billingResult.getResponseCode());
                            }
                        });
                    } else {
                        for (ProductDetails productDetails : productDetailsList) {
                            // Keyed by product id so callers can look up skuSub1 or skuSub2. A
                            // repeated query overwrites the earlier entries.
                            BaseActivity.this.productDetailsMap.put(productDetails.getProductId(), productDetails);
                        }
                        BaseActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                BaseActivity.this.onQuerySkuDetailsSucceeded();
                            }
                        });
                    }
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                public void run() {
                    BaseActivity.this.onConnectionFailed();
                }
            });
        }
    }

    /**
     * Replaces the subscription identified by the given token with productDetails, using a fixed
     * replacement mode. The outcome arrives in the PurchasesUpdatedListener set up in
     * initBillingClient.
     */
    public void update(ProductDetails productDetails, String purchaseToken2) {
        if (this.billingClient.getConnectionState() != 2) {
            runOnUiThread(new Runnable() {
                public void run() {
                    BaseActivity.this.onConnectionFailed();
                }
            });
        } else if (this.billingClient.isFeatureSupported("subscriptions").getResponseCode() == 0) {
            final BillingFlowParams.SubscriptionUpdateParams subscriptionUpdateParams = BillingFlowParams.SubscriptionUpdateParams.newBuilder().setOldPurchaseToken(purchaseToken2).setReplaceProrationMode(5).build();
            // Uses the first offer's token, so the product must have at least one subscription
            // offer. launchBillingFlow is posted to the UI thread.
            final BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(ImmutableList.of(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).setOfferToken(((ProductDetails.SubscriptionOfferDetails) productDetails.getSubscriptionOfferDetails().get(0)).getOfferToken()).build())).setSubscriptionUpdateParams(subscriptionUpdateParams).build();
            runOnUiThread(new Runnable() {
                public void run() {
                    // A non-OK launch result only shows a generic error toast. After a successful
                    // launch, the purchase outcome comes later through onPurchasesUpdated.
                    if (BaseActivity.this.billingClient.launchBillingFlow(BaseActivity.this, billingFlowParams).getResponseCode() != 0) {
                        Toast.makeText(BaseActivity.this, BaseActivity.this.getString(R.string.wrong_error), 1).show();
                    }
                }
            });
        } else {
            Toast.makeText(this, getString(R.string.no_subscriptions), 1).show();
        }
    }

    /**
     * Starts a new subscription purchase for productDetails, typically an entry from
     * productDetailsMap. It makes the same checks as update but sends no replacement parameters.
     */
    public void subscribe(ProductDetails productDetails) {
        if (this.billingClient.getConnectionState() != 2) {
            runOnUiThread(new Runnable() {
                public void run() {
                    BaseActivity.this.onConnectionFailed();
                }
            });
        } else if (this.billingClient.isFeatureSupported("subscriptions").getResponseCode() == 0) {
            final BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(ImmutableList.of(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).setOfferToken(((ProductDetails.SubscriptionOfferDetails) productDetails.getSubscriptionOfferDetails().get(0)).getOfferToken()).build())).build();
            runOnUiThread(new Runnable() {
                public void run() {
                    if (BaseActivity.this.billingClient.launchBillingFlow(BaseActivity.this, billingFlowParams).getResponseCode() != 0) {
                        Toast.makeText(BaseActivity.this, BaseActivity.this.getString(R.string.wrong_error), 1).show();
                    }
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(BaseActivity.this, BaseActivity.this.getString(R.string.no_subscriptions), 1).show();
                }
            });
        }
    }

    /**
     * Recomputes all subscription state from scratch. A null or empty list, or one with no
     * purchased items, leaves isUnlimited false and stores that.
     */
    private void processPurchases(List<Purchase> purchases) {
        this.isUnlimited = false;
        this.isSubscribed1 = false;
        this.isSubscribed2 = false;
        this.isAutoRenewEnabled = false;
        this.isAutoRenewEnabled1 = false;
        this.isAutoRenewEnabled2 = false;
        this.purchaseToken = "";
        this.purchaseToken1 = "";
        this.purchaseToken2 = "";
        if (purchases != null) {
            for (final Purchase purchase : purchases) {
                // State 1 is PURCHASED. Pending purchases are skipped here and are not
                // acknowledged.
                if (purchase.getPurchaseState() == 1) {
                    // Only the first product id of each purchase is compared. If both
                    // subscriptions are purchased, both numbered flags are set, and
                    // isAutoRenewEnabled is true when either one renews.
                    if (purchase.getProducts().get(0).equals(this.skuSub1)) {
                        this.isUnlimited = true;
                        this.isSubscribed1 = true;
                        this.purchaseToken1 = purchase.getPurchaseToken();
                        if (purchase.isAutoRenewing()) {
                            this.isAutoRenewEnabled = true;
                            this.isAutoRenewEnabled1 = true;
                        }
                    } else if (purchase.getProducts().get(0).equals(this.skuSub2)) {
                        this.isUnlimited = true;
                        this.isSubscribed2 = true;
                        this.purchaseToken2 = purchase.getPurchaseToken();
                        if (purchase.isAutoRenewing()) {
                            this.isAutoRenewEnabled = true;
                            this.isAutoRenewEnabled2 = true;
                        }
                    }
                    // Acknowledgement is requested for any unacknowledged purchase in the
                    // purchased state, not only for the two known product ids.
                    if (!purchase.isAcknowledged()) {
                        this.billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(), new AcknowledgePurchaseResponseListener() {
                            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                billingResult.getResponseCode();
                            }
                        });
                    }
                }
            }
        }
        // Stored after every processing pass, so the unlimited status outlasts this activity and
        // its billing connection.
        MainPreferences.getInstance(this).setIsUnlimited(this.isUnlimited);
    }

    /**
     * No-op hooks, each one invoked on the UI thread. Subclasses override the ones they need.
     */
    void onQuerySkuDetailsSucceeded() {
    }

    void onQuerySkuDetailsFailed(int responseCode) {
    }

    void onQueryPurchasesSucceeded() {
    }

    void onPurchaseSucceeded() {
    }

    void onPurchaseFailed(int responseCode) {
    }

    void onConnectionFailed() {
    }

    /**
     * Converts the screen width from pixels to dp for the adaptive banner. For example, 1080 px at
     * density 2.625 gives 411 dp after truncation.
     */
    public AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, (int) (outMetrics.widthPixels / outMetrics.density));
    }
}
