package pellarex.android.start_app_ads;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.startapp.android.publish.ads.nativead.NativeAdDetails;
import com.startapp.android.publish.ads.nativead.NativeAdPreferences;
import com.startapp.android.publish.ads.nativead.StartAppNativeAd;
import com.startapp.android.publish.adsCommon.Ad;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;

import pellarex.android.ads.AdViewEventListener;

import java.util.ArrayList;

/**
 * <a href="https://www.startapp.com/in-app/advertising_99.html">StartApp In-App Native Ads</a>
 * adapted to the {@link pellarex.android.ads.AdView} interface.
 * <p>
 * Make sure you have followed all instructions in {@link StartAppAds} at least once.
 *
 */
public final class NativeAd implements pellarex.android.ads.AdView {

    private final StartAppNativeAd nativeAd;
    /**
     * Inflated with no parent, so its root layout parameters are not applied until the caller adds
     * it to a ViewGroup.
     */
    private final View adView;
    private final ImageView imageIcon;
    private final TextView  textTitle;
    private final TextView  textDescription;
    /**
     * Placeholders are shown while no ad is loaded and hidden once one is; either may be absent
     * from a layout.
     */
    private final View textTitlePlaceholder;
    private final View textDescriptionPlaceholder;
    /**
     * Stays a field even though only the constructor and fillAdContent use it.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private final SimpleDraweeView imageAd;
    /**
     * Null means no ad; isLoaded and fillAdContent both rely on that.
     */
    private NativeAdDetails nativeAdDetails;
    private AdViewEventListener eventListener;
    private final AdEventListener nativeAdListener = new AdEventListener() {
        @Override
        public void onReceiveAd(final Ad ad) {
            if (Saa.DEBUG) Log.d(Saa.TAG, NativeAd.this.name() + "::onReceiveAd()");

            // Only the first entry is used, matching the single ad asked for in loadAd.
            final ArrayList<NativeAdDetails> listOfNativeAdDetails = NativeAd.this.nativeAd.getNativeAds();
            if (listOfNativeAdDetails != null && !listOfNativeAdDetails.isEmpty()) {
                NativeAd.this.nativeAdDetails = listOfNativeAdDetails.get(0);
                NativeAd.this.fillAdContent();
                final AdViewEventListener listener = NativeAd.this.eventListener;
                if (listener != null) {
                    listener.onLoaded();
                }
            } else {
                // An empty or null list is no ad: it is reported as a failure to receive one,
                // which also empties the views.
                onFailedToReceiveAd(ad);
            }
        }

        @Override
        public void onFailedToReceiveAd(final Ad ad) {
            if (Saa.DEBUG) Log.d(Saa.TAG, NativeAd.this.name() + "::onFailedToReceiveAd()");

            NativeAd.this.nativeAdDetails = null;
            // Resets the views to the empty state, showing the placeholders, before reporting the
            // failure.
            NativeAd.this.fillAdContent();
            final AdViewEventListener listener = NativeAd.this.eventListener;
            if (listener != null) {
                listener.onFailedToLoad(0);
            }
        }
    };

    /**
     * Code: <code>AdView adView = new NativeAd(context, size);</code>
     * <p>
     * The created ad is NOT positioned or displayed. You need to assign it to another
     * {@link android.view.ViewGroup} (for example, through <code>addView</code>),
     * call {@link pellarex.android.ads.AdView#loadAd()} and manage its lifecycle through its respective callbacks.
     * On the {@link pellarex.android.ads.AdViewEventListener} callback the view is ready, so you can use it
     * to call {@link #fillAdContent()}, for example.
     *
     * @param context  required to inflate the layout used to represent the ad and initialize it
     * @param layout determines which of the available layouts to represent this ad will be used
     */
    public NativeAd(final Context context, final Layout layout) {
        // Only the view ids looked up here are used, so every Layout must provide them; the
        // placeholders and the ad image may be missing.
        this.adView = LayoutInflater.from(context).inflate(layout.layoutId, null);
        this.imageIcon = this.adView.findViewById(R.id.dl_saa__e296b38e__image__icon);
        this.textTitle = this.adView.findViewById(R.id.dl_saa__e296b38e__text__title);
        this.textTitlePlaceholder = this.adView.findViewById(R.id.dl_saa__e296b38e__text__title__placeholder);
        this.textDescription = this.adView.findViewById(R.id.dl_saa__e296b38e__text__description);
        this.textDescriptionPlaceholder = this.adView.findViewById(R.id.dl_saa__e296b38e__text__description__placeholder);
        this.imageAd = this.adView.findViewById(R.id.dl_saa__e296b38e__image__ad);
        this.nativeAd = new StartAppNativeAd(context);
    }

    @Override
    public String name() {
        return "StartApp NativeAd";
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
        // No callbacks for this.
    }

    @Override
    public void loadAd() {
        final NativeAdPreferences preferences = new NativeAdPreferences()
                .setAdsNumber(1)
                .setAutoBitmapDownload(true)
                .setPrimaryImageSize(2);
        // One ad with its bitmaps downloaded automatically, so fillAdContent can set the icon
        // bitmap directly.
        this.nativeAd.loadAd(preferences, this.nativeAdListener);
    }

    @Override
    public boolean isLoaded() {
        return this.nativeAdDetails != null;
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
        // Read once into a local so every step below uses the same ad, even if a callback replaces
        // the field.
        final NativeAdDetails ad = this.nativeAdDetails;

        final boolean isAdLoaded = (ad != null);

        if (isAdLoaded) {
            this.imageIcon.setImageBitmap(ad.getImageBitmap());
            this.textTitle.setText(ad.getTitle());
            this.textDescription.setText(ad.getDescription());

            if (this.imageAd != null) {
                // Broad catch so a bad URL or image loader error just blanks the image instead of
                // failing the whole fill.
                try {
                    this.imageAd.setImageURI(Uri.parse(ad.getImageUrl()));
                } catch (final Throwable t) {
                    Log.e(Saa.TAG, t.getMessage(), t);
                    this.imageAd.setImageBitmap(null);
                }
            }

            // Registers the view for ad clicks and impressions
            ad.registerViewForInteraction(this.adView);
        } else {
            // Clears the content so nothing from an earlier ad shows once there is no ad.
            this.imageIcon.setImageBitmap(null);
            this.textTitle.setText(null);
            this.textDescription.setText(null);
            if (this.imageAd != null) {
                this.imageAd.setImageBitmap(null);
            }
        }

        // Title and description are shown only with an ad; the placeholders below do the opposite.
        for (final View view : new View[] { this.textTitle, this.textDescription }) {
            if (view != null) {
                view.setVisibility(isAdLoaded ? View.VISIBLE : View.GONE);
            }
        }

        for (final View view : new View[] { this.textTitlePlaceholder, this.textDescriptionPlaceholder }) {
            if (view != null) {
                view.setVisibility(isAdLoaded ? View.GONE : View.VISIBLE);
            }
        }
    }

    /**
     * @return Returns {@link android.view.ViewGroup.LayoutParams#MATCH_PARENT}.
     */
    @Override
    public int getWidth() {
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }

    /**
     * The available layouts for the ad.
     */
    public enum Layout {
        SMALL(R.layout.dl_saa__e296b38e__native_ad__small),
        BIG(R.layout.dl_saa__e296b38e__native_ad__big);

        /**
         * A layout resource id passed to LayoutInflater in the NativeAd constructor.
         */
        private final int layoutId;

        Layout(final int layout) {
            this.layoutId = layout;
        }
    }
}
