/*
 * Stand-in for the Google Mobile Ads (AdMob) SDK, not served here: only the members that
 * pellarex.android.ad_mob calls. The listener of an ad's events.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
