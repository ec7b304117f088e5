package pellarex.android.ads;

/**
 * Listener of an {@link AdView}.
 */
public interface AdViewEventListener {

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
     * The video of the ad has played to its end.
     */
    void onVideoEnded();
}
