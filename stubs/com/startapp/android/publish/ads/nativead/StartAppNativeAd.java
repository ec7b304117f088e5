/*
 * Stand-in for the StartApp SDK, not served here: only the members that
 * pellarex.android.start_app_ads calls. The loader of native ads: it loads placeholder ads.
 */
package com.startapp.android.publish.ads.nativead;

import android.content.Context;

import com.startapp.android.publish.adsCommon.Ad;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;

import java.util.ArrayList;

import stand_ins.AdStandIns;

public class StartAppNativeAd extends Ad {

    private final ArrayList<NativeAdDetails> nativeAds = new ArrayList<>();

    public StartAppNativeAd(Context context) {
    }

    public void loadAd(NativeAdPreferences preferences, AdEventListener listener) {
        AdStandIns.load(AdStandIns.START_APP, () -> {
            nativeAds.clear();
            for (int i = 0; i < preferences.adsNumber; i++) nativeAds.add(new NativeAdDetails());
            listener.onReceiveAd(this);
        }, () -> {
            nativeAds.clear();
            listener.onFailedToReceiveAd(this);
        });
    }

    public ArrayList<NativeAdDetails> getNativeAds() {
        return nativeAds;
    }
}
