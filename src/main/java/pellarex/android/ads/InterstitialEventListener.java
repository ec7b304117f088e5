package pellarex.android.ads;

/**
 * Listener of an {@link Interstitial}.
 */
public interface InterstitialEventListener {

    /**
     * An ad has been received.
     */
    void onLoaded();

    /**
     * No ad could be received.
     *
     * @param errorCode the network's error code, or 0 when it gives none.
     */
    void onFailedToLoad(int errorCode);

    /**
     * The ad is shown.
     */
    void onOpened();

    /**
     * The ad has been closed.
     */
    void onClosed();
}
