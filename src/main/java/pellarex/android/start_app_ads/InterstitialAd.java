/*
 * Wraps a StartApp full-screen ad so callers drive it through load, isLoaded and show, with
 * outcomes relayed to one optional listener. load clears the loaded flag and requests an ad; the
 * SDK callback then sets or clears the flag and forwards onLoaded or onFailedToLoad. show displays
 * the ad and maps its displayed and hidden events to onOpened and onClosed, while clicks and
 * non-display are only logged. The listener is read at each callback, so it can be set or replaced
 * at any time; load, then show once loaded, is the expected order.
 */
package pellarex.android.start_app_ads;

import android.content.Context;
import android.util.Log;

import com.startapp.android.publish.adsCommon.Ad;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;

import pellarex.android.ads.Interstitial;
import pellarex.android.ads.InterstitialEventListener;

/**
 * <a href="https://www.startapp.com/in-app/advertising_101.html">StartApp In-App Interstitial Ads</a>
 * adapted to the {@link pellarex.android.ads.Interstitial} interface.
 * <p>
 * Make sure you have followed all instructions in {@link StartAppAds} at least once.
 *
 */
public final class InterstitialAd implements Interstitial {

    private final StartAppAd ad;
    private final Context context;
    private boolean isLoaded;
    private InterstitialEventListener eventListener;

    /**
     * Code: <code>Interstitial ad = new InterstitialAd(context);</code>
     * <p>
     * The created ad is NOT positioned or displayed. You need to
     * call {@link pellarex.android.ads.Interstitial#load()}, wait for it to load, call
     * {@link pellarex.android.ads.Interstitial#show()} and manage its lifecycle through its respective callbacks.
     *
     * @param context required to initialize the ad
     */
    public InterstitialAd(final Context context) {
        // Only the application context is stored and handed to the SDK, so neither keeps the
        // Activity a caller may pass in.
        this.context = context.getApplicationContext();
        this.ad = new StartAppAd(this.context);
        this.isLoaded = false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String name() {
        return "StartApp InterstitialAd";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setEventListener(final InterstitialEventListener listener) {
        this.eventListener = listener;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void load() {
        // Cleared before the request so isLoaded reports false while a new ad is pending, even if
        // an earlier one had loaded.
        this.isLoaded = false;
        this.ad.loadAd(new AdEventListener() {
            @Override
            public void onReceiveAd(final Ad ad) {
                if (Saa.DEBUG) Log.e(Saa.TAG, InterstitialAd.this.name() + "::AdEventListener::onReceiveAd()");

                InterstitialAd.this.isLoaded = true;
                // The listener is read once into a local, so a setEventListener(null) between the
                // null check and the call cannot cause a NullPointerException.
                final InterstitialEventListener listener = InterstitialAd.this.eventListener;
                if (listener != null) {
                    listener.onLoaded();
                }
            }

            @Override
            public void onFailedToReceiveAd(final Ad ad) {
                if (Saa.DEBUG) Log.e(Saa.TAG, InterstitialAd.this.name() + "::AdEventListener::onFailedToReceiveAd()");

                InterstitialAd.this.isLoaded = false;
                final InterstitialEventListener listener = InterstitialAd.this.eventListener;
                if (listener != null) {
                    // The SDK callback carries no error code, so 0 is always reported.
                    listener.onFailedToLoad(0);
                }
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isLoaded() {
        return this.isLoaded;
    }


    @Override
    public void show() {
        this.ad.showAd(new AdDisplayListener() {
            @Override
            public void adHidden(final Ad ad) {
                if (Saa.DEBUG) Log.e(Saa.TAG, InterstitialAd.this.name() + "::AdDisplayListener::adHidden()");

                // Hiding the ad is what signals onClosed to the caller.
                final InterstitialEventListener listener = InterstitialAd.this.eventListener;
                if (listener != null) {
                    listener.onClosed();
                }
            }

            @Override
            public void adDisplayed(final Ad ad) {
                if (Saa.DEBUG) Log.e(Saa.TAG, InterstitialAd.this.name() + "::AdDisplayListener::adDisplayed()");

                final InterstitialEventListener listener = InterstitialAd.this.eventListener;
                if (listener != null) {
                    listener.onOpened();
                }
            }

            @Override
            public void adClicked(final Ad ad) {
                if (Saa.DEBUG) Log.e(Saa.TAG, InterstitialAd.this.name() + "::AdDisplayListener::adClicked()");
            }

            @Override
            public void adNotDisplayed(final Ad ad) {
                // No listener event is sent here, so a caller waiting for onOpened or onClosed
                // hears nothing when the ad is not displayed.
                if (Saa.DEBUG) Log.e(Saa.TAG, InterstitialAd.this.name() + "::AdDisplayListener::adNotDisplayed()");
            }
        });
    }

    @Override
    public void destroy() {
        // No callbacks for this.
    }
}
