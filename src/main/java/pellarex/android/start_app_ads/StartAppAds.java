package pellarex.android.start_app_ads;

import android.content.Context;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;

/**
 * Setup for <a href="https://www.startapp.com/">StartApp</a>'s SDK.
 *
 * @see Saa
 * @see pellarex.android.ads
 */
@SuppressWarnings("WeakerAccess")
public class StartAppAds {

    /**
     * Gets whether the library is available or not.
     * A convenience method which calls
     * <code>Resources#getBoolean(...)</code> with a compile-time resource.
     *
     * @param context required to query {@link android.content.res.Resources Resources}
     *
     * @return true if the library should be used, false otherwise.
     */
    public static boolean isEnabled(final Context context) {
        // Read from a resource so each build can turn the library on or off without code changes.
        return context.getResources().getBoolean(R.bool.dl_saa__e296b38e__enabled);
    }

    /**
     * Initializes the SDK.
     *
     * @param context required to initialize automatic image caching, 
     * the ads services, query {@link android.content.res.Resources Resources}
     */
    public static void setup(final Context context) {
        // This initializes the Startapp SDK for the applicationId
        StartAppSDK.init(context, getAppId(context), false);
        
        // Disables the splash interstitial and the auto-interstitial
        StartAppAd.disableAutoInterstitial();
        // Both are turned off so only explicitly created ads are shown.
        StartAppAd.disableSplash();

        // Fresco is used to display the native ad images
        Fresco.initialize(context.getApplicationContext());
    }

    /**
     * A convenience method which obtains the default application id
     * from standard Android resources.
     *
     * @param context required to query {@link android.content.res.Resources Resources}
     *
     * @return the application id or null if it's empty.
     */
    public static String getAppId(final Context context) {
        final String value = context.getString(R.string.dl_saa__e296b38e__app_id);
        // An empty resource string becomes null, so callers only need to check for null.
        return (value == null || value.length() <= 0 ? null : value);
    }


    public static void setUserConsent(final Context context, final boolean consentValue) {
        // Stamps the consent with the current time in milliseconds.
        StartAppSDK.setUserConsent(context,
                "pas",
                System.currentTimeMillis(),
                consentValue);
    }


    /**
     * Protected, so the class can be subclassed but other code can't create it directly.
     */
    protected StartAppAds() {

    }
}
