/*
 * Holds constants naming the library and the log tag its classes use, plus a mutable DEBUG switch
 * gating verbose logs; the private constructor prevents instantiation.
 */
package pellarex.android.start_app_ads;

/**
 * Library metadata.
 */
public final class Saa {
    public static final String UUID = "e296b38e-aed8-4b83-9d50-75073397a2a8";
    public static final String CODE_NAME = "start-app-ads";
    public static final String NAME = CODE_NAME;
    public static final String VERSION = "0.7.0";
    public static final String RELEASE_DATE = "August 31st, 2019";
    public static final String TAG = "start-app-ads::e296b38e::0.7.0";
    /**
     * Set it to true to see more detailed logs.
     */
    @SuppressWarnings("WeakerAccess")
    public static boolean DEBUG = false;

    private Saa() {
    }
}
