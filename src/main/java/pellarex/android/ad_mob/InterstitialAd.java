package pellarex.android.ad_mob;

import android.content.Context;

import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdListener;

import pellarex.android.ads.Interstitial;
import pellarex.android.ads.InterstitialEventListener;

/**
 * AdMob's interstitial adapted to the {@link Interstitial} interface. Its ad unit id is the string
 * resource {@code dl_ad_mob__025f9c20__interstitial__ad_unit_id}.
 */
public final class InterstitialAd implements Interstitial {

    private final com.google.android.gms.ads.InterstitialAd ad;
    private final ConsentStatus consentStatus;
    private InterstitialEventListener eventListener;

    /**
     * The created ad is not loaded: call {@link #load()}, wait for it to load, then {@link #show()}.
     *
     * @param context       the activity that shows the ad
     * @param consentStatus the user's consent to personalized ads
     */
    public InterstitialAd(final Context context, final ConsentStatus consentStatus) {
        this.consentStatus = consentStatus;
        this.ad = new com.google.android.gms.ads.InterstitialAd(context);
        // Set before any load() call.
        this.ad.setAdUnitId(context.getString(R.string.dl_ad_mob__025f9c20__interstitial__ad_unit_id));
        this.ad.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Read once into a local so that the null check and the call see the same
                // listener.
                final InterstitialEventListener listener = InterstitialAd.this.eventListener;
                if (listener != null) listener.onLoaded();
            }

            @Override
            public void onAdFailedToLoad(final int errorCode) {
                final InterstitialEventListener listener = InterstitialAd.this.eventListener;
                if (listener != null) listener.onFailedToLoad(errorCode);
            }

            @Override
            public void onAdOpened() {
                final InterstitialEventListener listener = InterstitialAd.this.eventListener;
                if (listener != null) listener.onOpened();
            }

            @Override
            public void onAdClosed() {
                final InterstitialEventListener listener = InterstitialAd.this.eventListener;
                if (listener != null) listener.onClosed();
            }
        });
    }

    @Override
    public String name() {
        return "AdMob InterstitialAd";
    }

    @Override
    public void setEventListener(final InterstitialEventListener listener) {
        // May be null; the ad callbacks then report nothing.
        this.eventListener = listener;
    }

    @Override
    public void load() {
        // Uses the consent given at construction; a changed consent needs a new instance.
        this.ad.loadAd(AdRequests.build(this.consentStatus));
    }

    @Override
    public boolean isLoaded() {
        // Asks the SDK directly instead of keeping a flag of its own.
        return this.ad.isLoaded();
    }

    @Override
    public void show() {
        // Call it only after isLoaded() returns true, as the constructor's comment says.
        this.ad.show();
    }

    @Override
    public void destroy() {
        // An AdMob interstitial has nothing to release.
    }
}
