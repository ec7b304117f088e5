package pellarex.android.ads;

/**
 * A full-screen ad, whatever network serves it.
 * <p>
 * Call {@link #load()}, wait for {@link InterstitialEventListener#onLoaded()}, then {@link #show()}.
 */
public interface Interstitial {

    /**
     * @return a readable name of the ad and its network, for logs.
     */
    String name();

    /**
     * @param listener the listener of the ad's events, or {@code null} for none.
     */
    void setEventListener(InterstitialEventListener listener);

    /**
     * Requests an ad; the result comes through the event listener.
     */
    void load();

    /**
     * @return whether an ad has been received and can be shown.
     */
    boolean isLoaded();

    /**
     * Shows the received ad.
     */
    void show();

    /**
     * Releases the ad; it is not used afterwards.
     */
    void destroy();
}
