/*
 * Stand-in for the StartApp SDK, not served here: only the members that
 * pellarex.android.start_app_ads calls. What a native ad request asks for; the stand-in reads the
 * number of ads.
 */
package com.startapp.android.publish.ads.nativead;

public class NativeAdPreferences {

    int adsNumber = 1;

    public NativeAdPreferences setAdsNumber(int adsNumber) {
        this.adsNumber = adsNumber;
        return this;
    }

    /**
     * Ignored here; the SDK downloads the bitmaps when true.
     */
    public NativeAdPreferences setAutoBitmapDownload(boolean autoBitmapDownload) {
        return this;
    }

    public NativeAdPreferences setPrimaryImageSize(int primaryImageSize) {
        return this;
    }
}
