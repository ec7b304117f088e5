package pellarex.android.ads;

/**
 * A video ad that rewards the user who watches it, whatever network serves it.
 * <p>
 * Call {@link #loadAd()}, wait for {@link RewardedVideoEventListener#onLoaded()}, then
 * {@link #show()}; {@link RewardedVideoEventListener#onRewarded(Object)} tells that the user has
 * earned the reward.
 */
public interface RewardedVideo {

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
     * @param listener the listener of the ad's events, or {@code null} for none.
     */
    void setEventListener(RewardedVideoEventListener listener);

    /**
     * Requests an ad; the result comes through the event listener.
     */
    void loadAd();

    /**
     * @return whether an ad has been received and can be shown.
     */
    boolean isLoaded();

    /**
     * Shows the received ad.
     */
    void show();
}
