/*
 * Stand-in for the Google Mobile Ads (AdMob) SDK, not served here: only the members that
 * pellarex.android.ad_mob calls. A full-screen ad: it shows as a placeholder until the user closes
 * it.
 */
package com.google.android.gms.ads;

import android.content.Context;

import stand_ins.AdStandIns;

public final class InterstitialAd {

    private final Context context;
    private AdListener adListener = new AdListener() {
    };
    private boolean loaded;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    /**
     * The id is ignored here; the SDK requests its ads for it.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        AdStandIns.load(AdStandIns.AD_MOB, () -> {
            loaded = true;
            adListener.onAdLoaded();
        }, () -> adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL));
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Shows the loaded ad; an ad is shown once.
     */
    public void show() {
        if (!loaded) return;
        loaded = false;
        AdStandIns.showFullScreen(context, AdStandIns.AD_MOB, "interstitial",
                dialog -> adListener.onAdClosed());
        adListener.onAdOpened();
    }
}
