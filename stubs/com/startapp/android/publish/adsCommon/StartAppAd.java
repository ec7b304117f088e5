/*
 * Stand-in for the StartApp SDK, not served here: only the members that
 * pellarex.android.start_app_ads calls. A full-screen ad: it shows as a placeholder until the user
 * closes it. The stand-in shows no ad of its own, so the switches that turn those off have nothing
 * to do.
 */
package com.startapp.android.publish.adsCommon;

import android.content.Context;

import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;

import stand_ins.AdStandIns;

public class StartAppAd extends Ad {

    private final Context context;
    private boolean loaded;

    public StartAppAd(Context context) {
        this.context = context;
    }

    public static void disableAutoInterstitial() {
    }

    public static void disableSplash() {
    }

    public void loadAd(AdEventListener listener) {
        AdStandIns.load(AdStandIns.START_APP, () -> {
            loaded = true;
            listener.onReceiveAd(this);
        }, () -> listener.onFailedToReceiveAd(this));
    }

    /**
     * Shows the loaded ad; an ad is shown once.
     */
    public void showAd(AdDisplayListener listener) {
        if (!loaded) {
            listener.adNotDisplayed(this);
            return;
        }
        loaded = false;
        AdStandIns.showFullScreen(context, AdStandIns.START_APP, "interstitial", dialog -> listener.adHidden(this));
        listener.adDisplayed(this);
    }
}
