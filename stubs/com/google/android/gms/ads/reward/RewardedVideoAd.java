/*
 * Stand-in for the Google Mobile Ads (AdMob) SDK, not served here: only the members that
 * pellarex.android.ad_mob calls. A rewarded video ad: its "video" is a placeholder that plays for
 * VIDEO_LENGTH_MS; watched to its end, it rewards; closed before, it does not.
 */
package com.google.android.gms.ads.reward;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;

import stand_ins.AdStandIns;

public final class RewardedVideoAd {

    public static final long VIDEO_LENGTH_MS = 5000;

    private final Context context;
    private RewardedVideoAdListener listener;
    private boolean loaded;

    public RewardedVideoAd(Context context) {
        this.context = context;
    }

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    /**
     * The ad unit id and request are ignored here; the SDK loads its ad for them.
     */
    public void loadAd(String adUnitId, AdRequest request) {
        AdStandIns.load(AdStandIns.AD_MOB, () -> {
            loaded = true;
            listener.onRewardedVideoAdLoaded();
        }, () -> listener.onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL));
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
        final Runnable watched = () -> {
            listener.onRewardedVideoCompleted();
            listener.onRewarded(new RewardItem() {
            });
        };
        AdStandIns.showFullScreen(context, AdStandIns.AD_MOB, "rewarded video", dialog -> {
            AdStandIns.MAIN.removeCallbacks(watched);
            listener.onRewardedVideoAdClosed();
        });
        listener.onRewardedVideoAdOpened();
        listener.onRewardedVideoStarted();
        AdStandIns.MAIN.postDelayed(watched, VIDEO_LENGTH_MS);
    }

    public void resume(Context context) {
    }

    public void pause(Context context) {
    }

    public void destroy(Context context) {
    }
}
