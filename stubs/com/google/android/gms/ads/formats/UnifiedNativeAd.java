/*
 * Stand-in for the Google Mobile Ads (AdMob) SDK, not served here: only the members that
 * pellarex.android.ad_mob calls. A native ad: a placeholder headline, body and solid icon.
 */
package com.google.android.gms.ads.formats;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import stand_ins.AdStandIns;

public class UnifiedNativeAd {

    public String getHeadline() {
        return "AdMob native ad";
    }

    public String getBody() {
        return "A placeholder of the AdMob stand-in";
    }

    public NativeAd.Image getIcon() {
        return new NativeAd.Image() {
            @Override
            public Drawable getDrawable() {
                return new ColorDrawable(AdStandIns.color(AdStandIns.AD_MOB));
            }
        };
    }

    public void destroy() {
    }

    public interface OnUnifiedNativeAdLoadedListener {

        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }
}
