package pellarex.android.ads;

import android.view.View;

/**
 * An ad shown inside the app's own layout (a banner or a native ad), whatever network serves it.
 * <p>
 * The ad is created unloaded: add its {@link #getView() view} to a {@link android.view.ViewGroup},
 * call {@link #loadAd()} and follow the {@link AdViewEventListener} callbacks.
 */
public interface AdView {

    /**
     * @return a readable name of the ad and its network, for logs.
     */
    String name();

    /**
     * Tells the ad that its host has resumed.
     */
    void resume();

    /**
     * Tells the ad that its host has paused.
     */
    void pause();

    /**
     * Releases the ad; it is not used afterwards.
     */
    void destroy();

    /**
     * Requests an ad; the result comes through the event listener.
     */
    void loadAd();

    /**
     * @return whether an ad has been received.
     */
    boolean isLoaded();

    /**
     * @param listener the listener of the load results, or {@code null} for none.
     */
    void setEventListener(AdViewEventListener listener);

    /**
     * @return the view that shows the ad.
     */
    View getView();

    /**
     * Fills the view with the content of the received ad (or empties it when there is none).
     */
    void fillAdContent();

    /**
     * @return the width that the view asks of its parent: a size in pixels, or
     * {@link android.view.ViewGroup.LayoutParams#MATCH_PARENT MATCH_PARENT} or
     * {@link android.view.ViewGroup.LayoutParams#WRAP_CONTENT WRAP_CONTENT}.
     */
    int getWidth();
}
