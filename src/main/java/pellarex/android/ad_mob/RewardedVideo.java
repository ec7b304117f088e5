/*
 * Adapts the rewarded video ad that MobileAds returns for the given context to the app's
 * network-neutral RewardedVideo interface. The constructor registers a single SDK listener that
 * forwards all seven SDK callbacks to whichever event listener is set when each callback runs.
 * Because of that, setEventListener may be called before or after loadAd. The lifecycle calls pass
 * the stored context through to the SDK, and each load builds its request from the consent status
 * fixed at construction.
 */
package pellarex.android.ad_mob;

import android.content.Context;

import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import pellarex.android.ads.RewardedVideoEventListener;

/**
 * AdMob's rewarded video adapted to the {@link pellarex.android.ads.RewardedVideo} interface. Its ad
 * unit id is the string resource {@code dl_ad_mob__025f9c20__rewarded_video__ad_unit_id}; the reward
 * handed to {@link RewardedVideoEventListener#onRewarded(Object)} is AdMob's {@link RewardItem}.
 */
public final class RewardedVideo implements pellarex.android.ads.RewardedVideo {

    private final Context context;
    /**
     * Final, so a change of consent only takes effect in a new instance.
     */
    private final ConsentStatus consentStatus;
    private final RewardedVideoAd ad;
    private RewardedVideoEventListener eventListener;

    /**
     * The created ad is not loaded: call {@link #loadAd()}, wait for it to load, then {@link #show()}.
     *
     * @param context       the activity that shows the ad
     * @param consentStatus the user's consent to personalized ads
     */
    public RewardedVideo(final Context context, final ConsentStatus consentStatus) {
        this.context = context;
        this.consentStatus = consentStatus;
        this.ad = MobileAds.getRewardedVideoAdInstance(context);
        // Registered once here, so later listener changes need no re-registration with the SDK.
        this.ad.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoAdLoaded() {
                // The field is read once into a local so the null check and the call see the same
                // listener, even if setEventListener replaces it in between. The same holds for
                // every callback below.
                final RewardedVideoEventListener listener = RewardedVideo.this.eventListener;
                if (listener != null) listener.onLoaded();
            }

            @Override
            public void onRewardedVideoAdFailedToLoad(final int errorCode) {
                final RewardedVideoEventListener listener = RewardedVideo.this.eventListener;
                if (listener != null) listener.onFailedToLoad(errorCode);
            }

            @Override
            public void onRewardedVideoAdOpened() {
                final RewardedVideoEventListener listener = RewardedVideo.this.eventListener;
                if (listener != null) listener.onOpened();
            }

            @Override
            public void onRewardedVideoStarted() {
                final RewardedVideoEventListener listener = RewardedVideo.this.eventListener;
                if (listener != null) listener.onStarted();
            }

            @Override
            public void onRewardedVideoAdClosed() {
                final RewardedVideoEventListener listener = RewardedVideo.this.eventListener;
                if (listener != null) listener.onClosed();
            }

            @Override
            public void onRewarded(final RewardItem reward) {
                final RewardedVideoEventListener listener = RewardedVideo.this.eventListener;
                if (listener != null) listener.onRewarded(reward);
            }

            @Override
            public void onRewardedVideoCompleted() {
                final RewardedVideoEventListener listener = RewardedVideo.this.eventListener;
                if (listener != null) listener.onCompleted();
            }
        });
    }

    @Override
    public void resume() {
        // The SDK's lifecycle methods take the context kept from construction, so the host should
        // pass the activity that shows the ad.
        this.ad.resume(this.context);
    }

    @Override
    public void pause() {
        this.ad.pause(this.context);
    }

    @Override
    public void destroy() {
        this.ad.destroy(this.context);
    }

    @Override
    public void setEventListener(final RewardedVideoEventListener listener) {
        this.eventListener = listener;
    }

    @Override
    public void loadAd() {
        // The ad unit id is read from resources on each load, and a new request is built every
        // time.
        this.ad.loadAd(this.context.getString(R.string.dl_ad_mob__025f9c20__rewarded_video__ad_unit_id),
                AdRequests.build(this.consentStatus));
    }

    @Override
    public boolean isLoaded() {
        // This asks the SDK directly rather than recording onLoaded, so it follows the SDK's own
        // state.
        return this.ad.isLoaded();
    }

    @Override
    public void show() {
        this.ad.show();
    }
}
