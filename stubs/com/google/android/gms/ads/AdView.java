/*
 * Stand-in for the Google Mobile Ads (AdMob) SDK, not served here: only the members that
 * pellarex.android.ad_mob calls. A banner: it loads as a placeholder of its size.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

import stand_ins.AdStandIns;

public final class AdView extends FrameLayout {

    private AdSize adSize = AdSize.BANNER;
    private AdListener adListener = new AdListener() {
    };

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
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
            final float density = getResources().getDisplayMetrics().density;
            removeAllViews();
            addView(AdStandIns.placeholder(getContext(), AdStandIns.AD_MOB, "banner"),
                    Math.round(adSize.width * density), Math.round(adSize.height * density));
            adListener.onAdLoaded();
        }, () -> adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL));
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
        removeAllViews();
    }
}
