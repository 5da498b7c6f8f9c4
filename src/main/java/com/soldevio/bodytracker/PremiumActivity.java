/*
 * Shows the premium subscription screen, offering a monthly and a yearly product and choosing
 * among subscribe, switch-plan and resubscribe layouts from the subscription state kept by the
 * base class. onResume shows the wait panel and starts the billing client; the base class then
 * reports back through the overridden callbacks. A failed connection shows an error panel whose
 * retry restarts the connection, a successful purchases query triggers the product details query,
 * and a failed details query shows an error panel whose retry repeats only that query. When
 * details arrive, the prices are read from productDetailsMap, one of the three layouts is filled
 * and the data panel replaces the wait panel. Exactly one of the none, data and wait containers is
 * visible at any time.
 */
package com.soldevio.bodytracker;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.billingclient.api.ProductDetails;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;

import java.util.List;

public class PremiumActivity extends BaseActivity {

    //** ============================================================================
    //**     INITIALIZATION
    //** ============================================================================

    private int appCategory;
    /**
     * Set true when the activity is created and cleared once the not-subscribed layout has been
     * filled.
     */
    private boolean isFirstStartFreeActivity;

    /**
     * Only one of these three panels is visible at a time; each switch hides the other two with
     * INVISIBLE rather than GONE, so they keep their place in the layout.
     */
    private RelativeLayout noneContainer;
    private FrameLayout dataContainer, waitContainer;

    private TextView errorText;
    private MaterialButton btnTryAgain;

    /**
     * Alternative contents of the data container: onQuerySkuDetailsSucceeded makes exactly one of
     * them VISIBLE and sets the other two to GONE.
     */
    private LinearLayout subscribeLayout, updateLayout, resubscribeLayout;
    private TextView textAbout, textInfo, textPrice, textPlus;
    private MaterialButton btnMonthly, btnYearly, btnUpdateMonthly, btnUpdateYearly;
    /**
     * In the resubscribe layout, the buttons ending in 1 show the plan the user had and the
     * buttons ending in 2 show the other plan, so the lapsed plan can be placed first whichever
     * plan it was.
     */
    private MaterialButton btnResubscribeMonthly1, btnResubscribeMonthly2, btnResubscribeYearly1, btnResubscribeYearly2;


    @Override
    protected int getActivityType() {
        return ACTIVITY_BACK;
    }

    @Override
    protected int getLayout() {
        // initLayout looks up every view id in this layout, so any id removed from it makes
        // findViewById return null and the setTypeface calls fail.
        return R.layout.activity_premium;
    }


    //** ============================================================================
    //**     METHODS
    //** ============================================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before initLayout, because initDrawable branches on appCategory.
        initExtraParams();
        initLayout();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only on creation, so the wait panel is shown and the billing
        // state is loaded again each time the screen comes back.
        waitData();
        initBillingClient();
    }

    @Override
    protected void onDestroy() {
        // The billing client is released before the base class tears down the activity.
        resetBillingClient();
        super.onDestroy();
    }

    private void initExtraParams() {
        isFirstStartFreeActivity = true;
        appCategory = MyApp.getCategoryType();
    }

    private void initLayout() {
        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar's navigation icon behaves exactly like the system back action.
                PremiumActivity.this.onBackPressed();
            }
        });

        noneContainer = findViewById(R.id.noneContainer);
        dataContainer = findViewById(R.id.data_container);
        waitContainer = findViewById(R.id.waitContainer);

        errorText = findViewById(R.id.text_view_error);
        // fontLight, fontBold and fontBlack are typefaces provided by the base class; labels use
        // the light face, and prices and buttons use bold.
        errorText.setTypeface(fontLight);

        btnTryAgain = findViewById(R.id.btn_try_again);
        btnTryAgain.setTypeface(fontBold);

        subscribeLayout = findViewById(R.id.subscribe_layout);
        updateLayout = findViewById(R.id.update_layout);
        resubscribeLayout = findViewById(R.id.resubscribe_layout);

        TextView textOr = findViewById(R.id.text_or);
        textOr.setTypeface(fontLight);
        TextView textUpdate = findViewById(R.id.text_update);
        textUpdate.setTypeface(fontLight);
        TextView textResubscribeUpdate = findViewById(R.id.text_resubscribe_update);
        textResubscribeUpdate.setTypeface(fontLight);
        TextView textResubscribeOr = findViewById(R.id.text_resubscribe_or);
        textResubscribeOr.setTypeface(fontLight);

        textAbout = findViewById(R.id.text_about);
        textAbout.setTypeface(fontLight);
        textInfo = findViewById(R.id.text_info);
        textInfo.setTypeface(fontLight);
        textPrice = findViewById(R.id.text_price);
        textPrice.setTypeface(fontBold);

        btnMonthly = findViewById(R.id.btn_monthly);
        btnMonthly.setTypeface(fontBold);
        btnYearly = findViewById(R.id.btn_yearly);
        btnYearly.setTypeface(fontBold);
        btnUpdateMonthly = findViewById(R.id.btn_update_monthly);
        btnUpdateMonthly.setTypeface(fontBold);
        btnUpdateYearly = findViewById(R.id.btn_update_yearly);
        btnUpdateYearly.setTypeface(fontBold);
        btnResubscribeMonthly1 = findViewById(R.id.btn_resubscribe_monthly_1);
        btnResubscribeMonthly1.setTypeface(fontBold);
        btnResubscribeMonthly2 = findViewById(R.id.btn_resubscribe_monthly_2);
        btnResubscribeMonthly2.setTypeface(fontBold);
        btnResubscribeYearly1 = findViewById(R.id.btn_resubscribe_yearly_1);
        btnResubscribeYearly1.setTypeface(fontBold);
        btnResubscribeYearly2 = findViewById(R.id.btn_resubscribe_yearly_2);
        btnResubscribeYearly2.setTypeface(fontBold);

        initDrawable();
    }

    private void initDrawable() {
        textPlus = findViewById(R.id.txtPlus);
        textPlus.setTypeface(fontBold);
        TextView textNo = findViewById(R.id.txtNoAds);
        textNo.setTypeface(fontBlack);
        
        ImageView image1 = findViewById(R.id.imageView1);
        ImageView image2 = findViewById(R.id.imageView2);
        ImageView image3 = findViewById(R.id.imageView3);
        ImageView image4 = findViewById(R.id.imageView4);
        ImageView image5 = findViewById(R.id.imageView5);
        ImageView image6 = findViewById(R.id.imageView6);

        // The icon for the current category goes first and the rest follow in the fixed order
        // scale, ruler, heart, water, foot, dumbbell with that icon left out; for example, case 3
        // puts water first and then scale, ruler, heart, foot, dumbbell.
        switch (appCategory) {
            case 0:
                image1.setImageResource(R.drawable.ic_scale_24dp);
                image2.setImageResource(R.drawable.ic_ruler_white_24dp);
                image3.setImageResource(R.drawable.ic_favorite_border_white_24dp);
                image4.setImageResource(R.drawable.ic_water_empty_white_24dp);
                image5.setImageResource(R.drawable.ic_foot_white_24dp);
                image6.setImageResource(R.drawable.ic_dumbbell_24dp);
                break;
            case 1:
                image1.setImageResource(R.drawable.ic_ruler_white_24dp);
                image2.setImageResource(R.drawable.ic_scale_24dp);
                image3.setImageResource(R.drawable.ic_favorite_border_white_24dp);
                image4.setImageResource(R.drawable.ic_water_empty_white_24dp);
                image5.setImageResource(R.drawable.ic_foot_white_24dp);
                image6.setImageResource(R.drawable.ic_dumbbell_24dp);
                break;
            case 2:
                image1.setImageResource(R.drawable.ic_favorite_border_white_24dp);
                image2.setImageResource(R.drawable.ic_scale_24dp);
                image3.setImageResource(R.drawable.ic_ruler_white_24dp);
                image4.setImageResource(R.drawable.ic_water_empty_white_24dp);
                image5.setImageResource(R.drawable.ic_foot_white_24dp);
                image6.setImageResource(R.drawable.ic_dumbbell_24dp);
                break;
            case 3:
                image1.setImageResource(R.drawable.ic_water_empty_white_24dp);
                image2.setImageResource(R.drawable.ic_scale_24dp);
                image3.setImageResource(R.drawable.ic_ruler_white_24dp);
                image4.setImageResource(R.drawable.ic_favorite_border_white_24dp);
                image5.setImageResource(R.drawable.ic_foot_white_24dp);
                image6.setImageResource(R.drawable.ic_dumbbell_24dp);
                break;
            case 4:
                image1.setImageResource(R.drawable.ic_foot_white_24dp);
                image2.setImageResource(R.drawable.ic_scale_24dp);
                image3.setImageResource(R.drawable.ic_ruler_white_24dp);
                image4.setImageResource(R.drawable.ic_favorite_border_white_24dp);
                image5.setImageResource(R.drawable.ic_water_empty_white_24dp);
                image6.setImageResource(R.drawable.ic_dumbbell_24dp);
                break;
            case 5:
                image1.setImageResource(R.drawable.ic_dumbbell_24dp);
                image2.setImageResource(R.drawable.ic_scale_24dp);
                image3.setImageResource(R.drawable.ic_ruler_white_24dp);
                image4.setImageResource(R.drawable.ic_favorite_border_white_24dp);
                image5.setImageResource(R.drawable.ic_water_empty_white_24dp);
                image6.setImageResource(R.drawable.ic_foot_white_24dp);
                break;
            default:
                break;
        }

        // All six icons get the same tint whatever the category, including the default case.
        image1.setColorFilter(ContextCompat.getColor(this, R.color.special_color));
        image2.setColorFilter(ContextCompat.getColor(this, R.color.special_color));
        image3.setColorFilter(ContextCompat.getColor(this, R.color.special_color));
        image4.setColorFilter(ContextCompat.getColor(this, R.color.special_color));
        image5.setColorFilter(ContextCompat.getColor(this, R.color.special_color));
        image6.setColorFilter(ContextCompat.getColor(this, R.color.special_color));
    }

    //------ DATA CONTAINER ------
    private void waitData() {
        // Hides both the error and data panels so that stale prices or an old error are not
        // visible while billing reloads.
        noneContainer.setVisibility(View.INVISIBLE);
        dataContainer.setVisibility(View.INVISIBLE);
        waitContainer.setVisibility(View.VISIBLE);
    }

    private void showData() {
        noneContainer.setVisibility(View.INVISIBLE);
        waitContainer.setVisibility(View.INVISIBLE);
        dataContainer.setVisibility(View.VISIBLE);
    }

    //------ BILLING ------
    private void errorBillingConnection() {
        // The retry button's listener is replaced on every call, so it always matches the latest
        // kind of failure; after a connection error, retry starts the billing connection again
        // from scratch.
        errorText.setText(R.string.wrong_error);
        btnTryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                waitData();
                initBillingClient();
            }
        });
        btnTryAgain.setVisibility(View.VISIBLE);
        waitContainer.setVisibility(View.INVISIBLE);
        dataContainer.setVisibility(View.INVISIBLE);
        noneContainer.setVisibility(View.VISIBLE);
    }

    private void errorBillingSkuDetails(String message) {
        // Unlike the connection error, this retry repeats only the product details query, without
        // reconnecting.
        errorText.setText(message);
        btnTryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                waitData();
                querySkuDetails();
            }
        });
        btnTryAgain.setVisibility(View.VISIBLE);
        waitContainer.setVisibility(View.INVISIBLE);
        dataContainer.setVisibility(View.INVISIBLE);
        noneContainer.setVisibility(View.VISIBLE);
    }

    //------ CALLBACKS ------
    @Override
    void onConnectionFailed() {
        // Called by the base class when the billing connection cannot be established.
        errorBillingConnection();
    }

    @Override
    void onQueryPurchasesSucceeded() {
        // Product details are queried only after purchases have been queried, so the isSubscribed
        // and auto-renew flags are already set when onQuerySkuDetailsSucceeded reads them.
        querySkuDetails();
    }

    @Override
    void onQuerySkuDetailsFailed(int errorCode) {
        // Error code 2 gets the no-internet message; every other code gets the generic error text.
        if (errorCode == 2) {
            errorBillingSkuDetails(getString(R.string.str_no_internet_connection));
        }
        else {
            errorBillingSkuDetails(getString(R.string.wrong_error));
        }
    }

    @Override
    void onQuerySkuDetailsSucceeded() {

        String monthPrice;
        // Uses the first subscription offer of the monthly product and takes the formatted price
        // of its last pricing phase, which is the recurring price after any earlier phases; with
        // phases [trial, 4.99] the list size is 2 and get(1) yields 4.99, and with a single phase
        // get(0) is used.
        final List <ProductDetails.PricingPhase> monthPriceList = productDetailsMap.get(skuSub1)
                .getSubscriptionOfferDetails().get(0)
                .getPricingPhases().getPricingPhaseList();
        monthPrice = monthPriceList.get(monthPriceList.size() - 1).getFormattedPrice();


        String yearPrice;
        // Same lookup for the yearly product; yearPriceList is kept because its size decides below
        // whether a trial is advertised.
        final List <ProductDetails.PricingPhase> yearPriceList = productDetailsMap.get(skuSub2)
                .getSubscriptionOfferDetails().get(0)
                .getPricingPhases().getPricingPhaseList();
        yearPrice = yearPriceList.get(yearPriceList.size() - 1).getFormattedPrice();


        // Not subscribed
        if (!(isSubscribed1 || isSubscribed2)) {

            updateLayout.setVisibility(View.GONE);
            resubscribeLayout.setVisibility(View.GONE);
            subscribeLayout.setVisibility(View.VISIBLE);

            textAbout.setText(R.string.buy_text);

            // two pricing phases: a free trial followed by the regular price
            if (yearPriceList.size() == 2) {
                // Only the yearly product is checked for a trial phase; the monthly button always
                // shows its plain recurring price.
                btnYearly.setText(getString(R.string.premium_yearly_button));
                // The info line combines the trial-days string with the recurring price, e.g. a
                // final phase of 29.99 becomes "29.99 / " followed by the year label.
                textInfo.setText(getString(R.string.premium_free_trial_info, getString(R.string.free_trial_days), yearPrice + " / " + getString(R.string.info_year)));
            }
            else {
                // Any phase count other than 2 is treated as having no trial: the button gets the
                // generic label and the info line shows only the yearly price.
                btnYearly.setText(getString(R.string.drawer_item_pro));
                textInfo.setText(yearPrice + " / " + getString(R.string.info_year));
            }
            btnYearly.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The product is looked up in productDetailsMap when the button is clicked,
                    // not when the listener is attached.
                    subscribe(productDetailsMap.get(skuSub2));
                }
            });

            btnMonthly.setText(monthPrice + " / " + getString(R.string.info_month));
            btnMonthly.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    subscribe(productDetailsMap.get(skuSub1));
                }
            });

            // Cleared only on the not-subscribed path; none of the subscribed branches below
            // changes it.
            isFirstStartFreeActivity = false;

        // Subscribed
        } else {

            // In both subscribed cases the plain subscribe layout is hidden; isAutoRenewEnabled
            // then decides between offering a plan switch and offering a resubscription.
            subscribeLayout.setVisibility(View.GONE);

            if (isAutoRenewEnabled) {
                resubscribeLayout.setVisibility(View.GONE);
                updateLayout.setVisibility(View.VISIBLE);

                // The monthly pair is checked first, so when both plans report as subscribed and
                // auto-renewing, the monthly branch wins.
                if (isSubscribed1 && isAutoRenewEnabled1) {

                    btnUpdateMonthly.setVisibility(View.GONE);
                    btnUpdateYearly.setVisibility(View.VISIBLE);

                    textAbout.setText(R.string.premium_current_monthly);

                    // textPrice shows the plan currently held, and the single visible update
                    // button offers the other plan.
                    textPrice.setText(monthPrice + " / " + getString(R.string.info_month));
                    btnUpdateYearly.setText(yearPrice + " / " + getString(R.string.info_year));
                    btnUpdateYearly.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Switching passes the yearly product together with purchaseToken1,
                            // the token of the monthly subscription being replaced.
                            update(productDetailsMap.get(skuSub2), purchaseToken1);
                        }
                    });

                } else if (isSubscribed2 && isAutoRenewEnabled2) {

                    btnUpdateMonthly.setVisibility(View.VISIBLE);
                    btnUpdateYearly.setVisibility(View.GONE);

                    textAbout.setText(R.string.premium_current_yearly);

                    textPrice.setText(yearPrice + " / " + getString(R.string.info_year));
                    btnUpdateMonthly.setText(monthPrice + " / " + getString(R.string.info_month));
                    btnUpdateMonthly.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The reverse switch: the monthly product together with
                            // purchaseToken2, the yearly subscription being replaced.
                            update(productDetailsMap.get(skuSub1), purchaseToken2);
                        }
                    });

                }
            } else {
                updateLayout.setVisibility(View.GONE);
                resubscribeLayout.setVisibility(View.VISIBLE);

                // Without auto-renew, only the isSubscribed flags matter, and monthly is again
                // checked before yearly.
                if (isSubscribed1) {

                    // Exactly two of the four resubscribe buttons are shown: the lapsed plan's
                    // button in slot 1 and the other plan's button in slot 2.
                    btnResubscribeMonthly1.setVisibility(View.VISIBLE);
                    btnResubscribeMonthly2.setVisibility(View.GONE);
                    btnResubscribeYearly1.setVisibility(View.GONE);
                    btnResubscribeYearly2.setVisibility(View.VISIBLE);

                    btnResubscribeMonthly1.setText(monthPrice + " / " + getString(R.string.info_month));
                    btnResubscribeMonthly1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Resubscribing starts a fresh subscribe flow and passes no old
                            // purchase token, unlike the update buttons.
                            subscribe(productDetailsMap.get(skuSub1));
                        }
                    });
                    btnResubscribeYearly2.setText(yearPrice + " / " + getString(R.string.info_year));
                    btnResubscribeYearly2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            subscribe(productDetailsMap.get(skuSub2));
                        }
                    });

                    // The current-plan text and the last-subscription note are joined with a
                    // single space.
                    textAbout.setText(getString(R.string.premium_current_monthly) + " " + getString(R.string.premium_last_subscription));

                } else if (isSubscribed2) {

                    btnResubscribeYearly1.setVisibility(View.VISIBLE);
                    btnResubscribeYearly2.setVisibility(View.GONE);
                    btnResubscribeMonthly1.setVisibility(View.GONE);
                    btnResubscribeMonthly2.setVisibility(View.VISIBLE);

                    btnResubscribeYearly1.setText(yearPrice + " / " + getString(R.string.info_year));
                    btnResubscribeYearly1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            subscribe(productDetailsMap.get(skuSub2));
                        }
                    });
                    btnResubscribeMonthly2.setText(monthPrice + " / " + getString(R.string.info_month));
                    btnResubscribeMonthly2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            subscribe(productDetailsMap.get(skuSub1));
                        }
                    });

                    textAbout.setText(getString(R.string.premium_current_yearly) + " " + getString(R.string.premium_last_subscription));

                }
            }
        }

        // The data panel is revealed only after every text, visibility and listener has been set,
        // so the wait panel covers the partly filled state.
        showData();
    }

    @Override
    void onPurchaseSucceeded() {
        // After a successful purchase the app goes to MainActivity; getApplicationContext is used
        // to build the Intent.
        startActivity(new Intent(getApplicationContext(), MainActivity.class));
    }

    private void unlimitedActivityClick(String str) {
    }
}
