// Stand-in for Google Mobile Ads' FullScreenContentCallback: what a shown interstitial reports.
// No interstitial loads here, so nothing calls it.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {

    public void onAdShowedFullScreenContent() {
    }

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }
}
