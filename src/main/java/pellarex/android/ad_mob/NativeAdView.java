package pellarex.android.ad_mob;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import pellarex.android.ads.AdViewEventListener;

import bratania.android.underdogs.LayoutRes;

/**
 * AdMob's unified native ad adapted to the {@link pellarex.android.ads.AdView} interface. Its ad
 * unit id is the string resource {@code dl_ad_mob__025f9c20__native_ad_advanced__ad_unit_id}.
 * <p>
 * The layout's root is a {@link UnifiedNativeAdView} holding the views
 * {@code dl_ad_mob__025f9c20__image__icon} (an ImageView), {@code dl_ad_mob__025f9c20__text__headline}
 * and {@code dl_ad_mob__025f9c20__text__body} (TextViews). The view is shown only while it holds an
 * ad, which it fills in as soon as it arrives.
 */
public final class NativeAdView implements pellarex.android.ads.AdView {

    private final Context context;
    private final ConsentStatus consentStatus;
    private final UnifiedNativeAdView adView;
    private final ImageView imageIcon;
    private final TextView textHeadline;
    private final TextView textBody;
    /**
     * Null means no ad.
     */
    private UnifiedNativeAd nativeAd;
    private AdViewEventListener eventListener;

    /**
     * The created ad is neither positioned nor loaded: add its view to a
     * {@link android.view.ViewGroup} and call {@link #loadAd()}.
     *
     * @param context       required to inflate the layout and load the ad
     * @param consentStatus the user's consent to personalized ads
     * @param layoutId      the layout of the ad
     */
    public NativeAdView(final Context context, final ConsentStatus consentStatus, @LayoutRes final int layoutId) {
        this.context = context;
        this.consentStatus = consentStatus;
        // With no parent given, the root's layout params from the XML are dropped and the caller's
        // ViewGroup supplies them. The cast throws ClassCastException if the layout's root is not
        // a UnifiedNativeAdView.
        this.adView = (UnifiedNativeAdView) LayoutInflater.from(context).inflate(layoutId, null);
        this.imageIcon = this.adView.findViewById(R.id.dl_ad_mob__025f9c20__image__icon);
        this.textHeadline = this.adView.findViewById(R.id.dl_ad_mob__025f9c20__text__headline);
        this.textBody = this.adView.findViewById(R.id.dl_ad_mob__025f9c20__text__body);
        // The asset views are registered before any ad arrives, so setNativeAd can track them for
        // whatever ad comes later.
        this.adView.setIconView(this.imageIcon);
        this.adView.setHeadlineView(this.textHeadline);
        this.adView.setBodyView(this.textBody);
        // No ad is held yet, so this only hides the view until the first ad is loaded.
        fillAdContent();
    }

    @Override
    public String name() {
        return "AdMob NativeAdView";
    }

    @Override
    public void resume() {
        // No callbacks for this.
    }

    @Override
    public void pause() {
        // No callbacks for this.
    }

    @Override
    public void destroy() {
        if (this.nativeAd != null) {
            this.nativeAd.destroy();
            // Nulling the field makes isLoaded() false and makes a second destroy() do nothing.
            this.nativeAd = null;
        }
    }

    @Override
    public void loadAd() {
        // Each call builds its own loader, so overlapping calls can each deliver an ad. Each one
        // replaces the one before.
        new AdLoader.Builder(this.context, this.context.getString(R.string.dl_ad_mob__025f9c20__native_ad_advanced__ad_unit_id))
                .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                    @Override
                    public void onUnifiedNativeAdLoaded(final UnifiedNativeAd ad) {
                        // Releases the ad held so far before keeping the new one, so a reload
                        // never keeps two ads.
                        destroy();
                        NativeAdView.this.nativeAd = ad;
                        fillAdContent();
                        // The listener is read once into a local, so a setEventListener(null)
                        // between the check and the call cannot cause a NullPointerException.
                        final AdViewEventListener listener = NativeAdView.this.eventListener;
                        if (listener != null) listener.onLoaded();
                    }
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(final int errorCode) {
                        final AdViewEventListener listener = NativeAdView.this.eventListener;
                        if (listener != null) listener.onFailedToLoad(errorCode);
                    }
                })
                .build()
                .loadAd(AdRequests.build(this.consentStatus));
    }

    @Override
    public boolean isLoaded() {
        return this.nativeAd != null;
    }

    @Override
    public void setEventListener(final AdViewEventListener listener) {
        this.eventListener = listener;
    }

    @Override
    public View getView() {
        return this.adView;
    }

    @Override
    public void fillAdContent() {
        final UnifiedNativeAd ad = this.nativeAd;
        if (ad != null) {
            final NativeAd.Image icon = ad.getIcon();
            // An ad without an icon clears the previous ad's icon instead of leaving it shown.
            this.imageIcon.setImageDrawable(icon != null ? icon.getDrawable() : null);
            this.textHeadline.setText(ad.getHeadline());
            this.textBody.setText(ad.getBody());
            // Registers the view for the ad's impressions and clicks.
            this.adView.setNativeAd(ad);
        }
        // Visibility follows the held ad: shown with one, GONE without, so an empty view takes no
        // room.
        this.adView.setVisibility(ad != null ? View.VISIBLE : View.GONE);
    }

    /**
     * @return Returns {@link android.view.ViewGroup.LayoutParams#MATCH_PARENT}.
     */
    @Override
    public int getWidth() {
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }
}
