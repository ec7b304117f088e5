package pellarex.android.start_app_ads;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.startapp.android.publish.ads.banner.Banner;
import com.startapp.android.publish.ads.banner.BannerListener;

import pellarex.android.ads.AdViewEventListener;

/**
 * <a href="https://www.startapp.com/in-app/advertising_100.html">StartApp In-App Banner Ads</a>
 * adapted to the {@link pellarex.android.ads.AdView} interface.
 * <p>
 * Make sure you have followed all instructions in {@link StartAppAds} at least once.
 *
 */
public final class AdView implements pellarex.android.ads.AdView {

    /**
     * Null until setEventListener is called; every callback checks for null before notifying.
     */
    private AdViewEventListener eventListener;
    /**
     * Set only by the banner callbacks: true after onReceiveAd, false after onFailedToReceiveAd,
     * false before any callback.
     */
    private boolean isLoaded;
    private final Banner banner;
    /**
     * Created at field initialization so it already exists when the constructor passes it to the
     * Banner.
     */
    private final BannerListener bannerListener = new BannerListener() {
        /**
         * {@inheritDoc}
         */
        @Override
        public void onReceiveAd(final View banner) {
            if (Saa.DEBUG) Log.d(Saa.TAG, name() + "::onReceiveAd()");

            AdView.this.isLoaded = true;
            // Read into a local once so a listener swapped or cleared mid-callback can't turn the
            // null check and the call into a null dereference.
            final AdViewEventListener listener = AdView.this.eventListener;
            if (listener != null) {
                listener.onLoaded();
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onFailedToReceiveAd(final View banner) {
            if (Saa.DEBUG) Log.d(Saa.TAG, name() + "::onFailedToReceiveAd()");

            AdView.this.isLoaded = false;
            final AdViewEventListener listener = AdView.this.eventListener;
            if (listener != null) {
                // The banner callback carries no error code, so 0 is always reported.
                listener.onFailedToLoad(0);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onClick(final View banner) {
            if (Saa.DEBUG) Log.d(Saa.TAG, name() + "::onClick()");
        }
    };

    /**
     * Code: <code>AdView adView = new AdView(context);</code>
     * <p>
     * The created ad is NOT positioned or displayed. You need to assign it to another
     * {@link android.view.ViewGroup} (for example, through <code>addView</code>),
     * call {@link pellarex.android.ads.AdView#loadAd()} and manage its lifecycle through its respective callbacks.
     *
     * @param context required to initialize the ad
     */
    public AdView(final Context context) {
        // The banner is the view itself; getView returns this same instance, so the caller owns
        // adding and removing it.
        this.banner = new Banner(context, this.bannerListener);
    }

    @Override
    public String name() {
        return "StartApp AdView";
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
        // Result arrives later through bannerListener; isLoaded stays at its previous value until
        // then.
        this.banner.loadAd();
    }

    @Override
    public boolean isLoaded() {
        return this.isLoaded;
    }

    @Override
    public void setEventListener(final AdViewEventListener listener) {
        this.eventListener = listener;
    }

    @Override
    public View getView() {
        return this.banner;
    }

    @Override
    public void fillAdContent() {
        // There's no placeholder to fill, it's a single view.
    }

    /**
     * @return Returns {@link android.view.ViewGroup.LayoutParams#MATCH_PARENT}.
     */
    @Override
    public int getWidth() {
        // The banner always fills its parent horizontally rather than reporting a fixed pixel
        // width.
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }
}
