package pellarex.android.ads;

/**
 * Listener of a {@link RewardedVideo}.
 */
public interface RewardedVideoEventListener {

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
     * The video has started to play.
     */
    void onStarted();

    /**
     * The ad has been closed.
     */
    void onClosed();

    /**
     * The user has earned the reward.
     *
     * @param reward the network's description of the reward.
     */
    void onRewarded(Object reward);

    /**
     * The video has played to its end.
     */
    void onCompleted();
}
