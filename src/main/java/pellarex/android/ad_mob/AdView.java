package pellarex.android.ad_mob;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;

import pellarex.android.ads.AdViewEventListener;

/**
 * AdMob's banner ({@link AdSize#BANNER}) adapted to the {@link pellarex.android.ads.AdView}
 * interface. Its ad unit id is the string resource {@code dl_ad_mob__025f9c20__banner__ad_unit_id}.
 */
public final class AdView implements pellarex.android.ads.AdView {

    private final com.google.android.gms.ads.AdView adView;
    private final ConsentStatus consentStatus;
    private AdViewEventListener eventListener;
    /**
     * True after the last load succeeded, false after it failed; set only by the ad listener.
     */
    private boolean isLoaded;

    /**
     * The created ad is neither positioned nor loaded: add its view to a
     * {@link android.view.ViewGroup} and call {@link #loadAd()}.
     *
     * @param context       required to create the banner
     * @param consentStatus the user's consent to personalized ads
     */
    public AdView(final Context context, final ConsentStatus consentStatus) {
        this.consentStatus = consentStatus;
        this.adView = new com.google.android.gms.ads.AdView(context);
        // Size and ad unit id are set here, before any loadAd() call.
        this.adView.setAdSize(AdSize.BANNER);
        this.adView.setAdUnitId(context.getString(R.string.dl_ad_mob__025f9c20__banner__ad_unit_id));
        this.adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                AdView.this.isLoaded = true;
                // Read once into a local so that the null check and the call see the same
                // listener.
                final AdViewEventListener listener = AdView.this.eventListener;
                if (listener != null) listener.onLoaded();
            }

            @Override
            public void onAdFailedToLoad(final int errorCode) {
                AdView.this.isLoaded = false;
                final AdViewEventListener listener = AdView.this.eventListener;
                if (listener != null) listener.onFailedToLoad(errorCode);
            }
        });
    }

    @Override
    public String name() {
        return "AdMob AdView";
    }

    @Override
    public void resume() {
        this.adView.resume();
    }

    @Override
    public void pause() {
        this.adView.pause();
    }

    @Override
    public void destroy() {
        this.adView.destroy();
    }

    @Override
    public void loadAd() {
        // Each call builds a fresh request from the consent given at construction; a changed
        // consent needs a new instance.
        this.adView.loadAd(AdRequests.build(this.consentStatus));
    }

    @Override
    public boolean isLoaded() {
        return this.isLoaded;
    }

    @Override
    public void setEventListener(final AdViewEventListener listener) {
        // May be null; the ad callbacks then report nothing.
        this.eventListener = listener;
    }

    @Override
    public View getView() {
        return this.adView;
    }

    @Override
    public void fillAdContent() {
        // The banner fills itself.
    }

    /**
     * @return Returns {@link android.view.ViewGroup.LayoutParams#WRAP_CONTENT}: the banner has a
     * fixed size.
     */
    @Override
    public int getWidth() {
        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }
}
