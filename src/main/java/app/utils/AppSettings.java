/*
 * Stores app-wide settings, counters and timestamps as key-value pairs in the app's default
 * SharedPreferences. Every key is the fixed ID prefix plus a name, and the nested Ads and Firebase
 * classes add their own segment, so all three groups share one preferences file through getPrefs
 * without clashing. Each getter passes a default that is returned when nothing is stored under the
 * key, and some of those defaults come from app resources. Setters write with apply(), and
 * counters go through the synchronized increment helper, which reads, adds one and writes back.
 */
package app.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import com.google.ads.consent.ConsentStatus;

import app.R;

/**
 * The app's settings, kept in the default shared preferences.
 */
public final class AppSettings {

    /**
     * Prefix of every key in this class and its nested classes; changing it leaves values saved
     * under the old keys unread, so every getter falls back to its default.
     */
    private static final String ID = "c3f7a1d2-5b8e-4f60-9a0d-6e21b4c9d873.AppSettings";

    private static final String KEY_WEB_SERVICE_COUNTRY_CODE = ID + ".WEB_SERVICE_COUNTRY_CODE";
    private static final String KEY_APP_START_COUNT = ID + ".APP_START_COUNT";
    private static final String KEY_USER_CHANNEL_PLAYED_COUNT = ID + ".USER_CHANNEL_PLAYED_COUNT";
    private static final String KEY_USER_LAST_APP_USE = ID + ".USER_LAST_APP_USE";
    private static final String KEY_USER_LAST_WORKING_RADIO_REGION_ID = ID + ".USER_LAST_WORKING_RADIO_REGION_ID";
    private static final String KEY_RADIO_CHANNELS_SORT_BY = ID + ".RADIO_CHANNELS_SORT_BY";
    private static final String KEY_RADIO_CHANNELS_LAST_UPDATE = ID + ".RADIO_CHANNELS_LAST_UPDATE";
    private static final String KEY_DEVICE_LAST_SCREEN_OFF = ID + ".DEVICE_LAST_SCREEN_OFF";

    /**
     * Package-private so the nested Ads and Firebase classes and other app.utils classes reach the
     * same preferences; each call asks PreferenceManager for the default preferences again rather
     * than caching them.
     */
    static SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * The country whose radios the web service gives, as a lower-case code; never {@code null}.
     */
    public static String getWebServiceCountryCode(Context context) {
        // With no stored value, the code comes from the string resource, so the resource sets what
        // a fresh install uses.
        return getPrefs(context).getString(KEY_WEB_SERVICE_COUNTRY_CODE,
                context.getString(R.string.radio_web_service__country_code));
    }

    /**
     * Gives 0 until incrementAppStartCount has run once, and afterwards the value that call last
     * returned.
     */
    public static int getAppStartCount(Context context) {
        return getPrefs(context).getInt(KEY_APP_START_COUNT, 0);
    }

    /**
     * Returns the count after adding one, so the first call on a fresh install returns 1.
     */
    public static int incrementAppStartCount(Context context) {
        return increment(context, KEY_APP_START_COUNT);
    }

    public static int incrementUserChannelPlayedCount(Context context) {
        return increment(context, KEY_USER_CHANNEL_PLAYED_COUNT);
    }

    /**
     * 0 means no use has been recorded; the time's unit is whatever callers pass to
     * setUserLastAppUse.
     */
    public static long getUserLastAppUse(Context context) {
        return getPrefs(context).getLong(KEY_USER_LAST_APP_USE, 0);
    }

    public static void setUserLastAppUse(Context context, long time) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a getter called right after sees the new value.
        getPrefs(context).edit().putLong(KEY_USER_LAST_APP_USE, time).apply();
    }

    /**
     * @return the region that the user last worked in, or -1 if none.
     */
    public static long getUserLastWorkingRadioRegionId(Context context) {
        // -1 is the "none" marker; it must not be used as a real region id, or a stored region
        // would read as no region.
        return getPrefs(context).getLong(KEY_USER_LAST_WORKING_RADIO_REGION_ID, -1);
    }

    public static void setUserLastWorkingRadioRegionId(Context context, long regionId) {
        getPrefs(context).edit().putLong(KEY_USER_LAST_WORKING_RADIO_REGION_ID, regionId).apply();
    }

    /**
     * @return 0 to sort channels by name, 1 by their listened times.
     */
    public static int getRadioChannelsSortBy(Context context) {
        return getPrefs(context).getInt(KEY_RADIO_CHANNELS_SORT_BY, 0);
    }

    public static void setRadioChannelsLastUpdate(Context context, long time) {
        getPrefs(context).edit().putLong(KEY_RADIO_CHANNELS_LAST_UPDATE, time).apply();
    }

    public static void setDeviceLastScreenOff(Context context, long time) {
        getPrefs(context).edit().putLong(KEY_DEVICE_LAST_SCREEN_OFF, time).apply();
    }

    /**
     * Static synchronized locks on the AppSettings class, so two threads of this process cannot
     * read the same old value and both store the same result. Example: stored 4 gives 5, which is
     * stored and returned; absent gives 0 + 1 = 1. At Integer.MAX_VALUE the sum wraps to
     * Integer.MIN_VALUE.
     */
    private static synchronized int increment(Context context, String key) {
        final int result = getPrefs(context).getInt(key, 0) + 1;
        // The lock is released only after apply() has updated the in-memory value, so the next
        // caller's getInt reads this result.
        getPrefs(context).edit().putInt(key, result).apply();
        return result;
    }

    /**
     * Ads settings, most of them synced from the web service.
     */
    public static final class Ads {

        /**
         * The ".ADS." segment keeps these keys apart from the outer class's keys that share the ID
         * prefix.
         */
        private static final String KEY_POPUP_NATIVE_ENABLED = ID + ".ADS.POPUP_NATIVE_ENABLED";
        private static final String KEY_POPUP_ENABLED_FOR_BACK_BUTTON_EXIT = ID + ".ADS.POPUP_ENABLED_FOR_BACK_BUTTON_EXIT";
        private static final String KEY_POPUP_ENABLED_FOR_EXIT_MENU_ITEM = ID + ".ADS.POPUP_ENABLED_FOR_EXIT_MENU_ITEM";
        private static final String KEY_INTERSTITIAL_START_AT = ID + ".ADS.INTERSTITIAL_START_AT";
        private static final String KEY_INTERSTITIAL_FREQUENCY = ID + ".ADS.INTERSTITIAL_FREQUENCY";
        private static final String KEY_INTERSTITIAL_SHOWN_COUNT = ID + ".ADS.INTERSTITIAL_SHOWN_COUNT";
        private static final String KEY_INTERSTITIAL_LAST_SHOWN = ID + ".ADS.INTERSTITIAL_LAST_SHOWN";
        private static final String KEY_SECOND_INTERSTITIAL_AD_ENABLED_ON_PLAYER_SCREEN = ID + ".ADS.SECOND_INTERSTITIAL_AD_ENABLED_ON_PLAYER_SCREEN";
        private static final String KEY_SECOND_INTERSTITIAL_AD_START_AT = ID + ".ADS.SECOND_INTERSTITIAL_AD_START_AT";
        private static final String KEY_SECOND_INTERSTITIAL_AD_FREQUENCY = ID + ".ADS.SECOND_INTERSTITIAL_AD_FREQUENCY";
        private static final String KEY_SECOND_PROVIDER_ID = ID + ".ADS.SECOND_PROVIDER_ID";
        private static final String KEY_NO_ADS_REWARDED_VIDEOS_ENABLED = ID + ".ADS.NO_ADS_REWARDED_VIDEOS_ENABLED";
        private static final String KEY_NO_ADS_REWARDED_VIDEOS_REWARDED_PERIOD = ID + ".ADS.NO_ADS_REWARDED_VIDEOS_REWARDED_PERIOD";
        private static final String KEY_NO_ADS_REWARDED_VIDEOS_ENDING = ID + ".ADS.NO_ADS_REWARDED_VIDEOS_ENDING";
        private static final String KEY_LAST_SERVER_SYNCED = ID + ".ADS.LAST_SERVER_SYNCED";
        private static final String KEY_ADMOB_CONSENT_STATUS = ID + ".ADS.ADMOB_CONSENT_STATUS";

        public static boolean isPopupNativeEnabled(Context context) {
            // With no value stored, the boolean resource decides, so a value saved by
            // setPopupNativeEnabled overrides the resource from then on.
            return getPrefs(context).getBoolean(KEY_POPUP_NATIVE_ENABLED,
                    context.getResources().getBoolean(R.bool.ads__popup_native__enabled));
        }

        public static void setPopupNativeEnabled(Context context, boolean enabled) {
            getPrefs(context).edit().putBoolean(KEY_POPUP_NATIVE_ENABLED, enabled).apply();
        }

        public static boolean isPopupEnabledForBackButtonExit(Context context) {
            // Same fallback scheme as isPopupNativeEnabled, with its own boolean resource.
            return getPrefs(context).getBoolean(KEY_POPUP_ENABLED_FOR_BACK_BUTTON_EXIT,
                    context.getResources().getBoolean(R.bool.ads__back_button_exit__popup__enabled));
        }

        public static void setPopupEnabledForBackButtonExit(Context context, boolean enabled) {
            getPrefs(context).edit().putBoolean(KEY_POPUP_ENABLED_FOR_BACK_BUTTON_EXIT, enabled).apply();
        }

        public static boolean isPopupEnabledForExitMenuItem(Context context) {
            // Same fallback scheme, with the exit menu item's boolean resource.
            return getPrefs(context).getBoolean(KEY_POPUP_ENABLED_FOR_EXIT_MENU_ITEM,
                    context.getResources().getBoolean(R.bool.ads__exit_menu_item__popup__enabled));
        }

        public static void setPopupEnabledForExitMenuItem(Context context, boolean enabled) {
            getPrefs(context).edit().putBoolean(KEY_POPUP_ENABLED_FOR_EXIT_MENU_ITEM, enabled).apply();
        }

        public static void setInterstitialStartAt(Context context, int startAt) {
            // The start point and the frequency are stored under separate keys, so setting one
            // leaves the other as it was.
            getPrefs(context).edit().putInt(KEY_INTERSTITIAL_START_AT, startAt).apply();
        }

        public static void setInterstitialFrequency(Context context, int frequency) {
            getPrefs(context).edit().putInt(KEY_INTERSTITIAL_FREQUENCY, frequency).apply();
        }

        /**
         * @return the number of interstitial ads shown so far, this one included.
         */
        public static int incrementInterstitialShownCount(Context context) {
            // Goes through the same synchronized increment as the outer counters; the first shown
            // ad returns 1.
            return increment(context, KEY_INTERSTITIAL_SHOWN_COUNT);
        }

        public static void setInterstitialLastShown(Context context, long time) {
            getPrefs(context).edit().putLong(KEY_INTERSTITIAL_LAST_SHOWN, time).apply();
        }

        public static void setSecondInterstitialAdEnabledOnPlayerScreen(Context context, boolean enabled) {
            getPrefs(context).edit().putBoolean(KEY_SECOND_INTERSTITIAL_AD_ENABLED_ON_PLAYER_SCREEN, enabled).apply();
        }

        public static void setSecondInterstitialAdStartAt(Context context, int startAt) {
            getPrefs(context).edit().putInt(KEY_SECOND_INTERSTITIAL_AD_START_AT, startAt).apply();
        }

        public static void setSecondInterstitialAdFrequency(Context context, int frequency) {
            getPrefs(context).edit().putInt(KEY_SECOND_INTERSTITIAL_AD_FREQUENCY, frequency).apply();
        }

        public static void setSecondProviderId(Context context, String providerId) {
            // A null providerId is stored through putString as well, and SharedPreferences treats
            // a null string value as removing the key.
            getPrefs(context).edit().putString(KEY_SECOND_PROVIDER_ID, providerId).apply();
        }

        public static boolean areNoAdsRewardedVideosEnabled(Context context) {
            // Defaults to false, so rewarded videos stay off until a value is stored.
            return getPrefs(context).getBoolean(KEY_NO_ADS_REWARDED_VIDEOS_ENABLED, false);
        }

        public static void setNoAdsRewardedVideosEnabled(Context context, boolean enabled) {
            getPrefs(context).edit().putBoolean(KEY_NO_ADS_REWARDED_VIDEOS_ENABLED, enabled).apply();
        }

        /**
         * @return how long, in milliseconds, a watched rewarded video keeps the ads away.
         */
        public static long getNoAdsRewardedVideosRewardedPeriod(Context context) {
            // The default is DateUtils.HOUR_IN_MILLIS, one hour or 3,600,000 ms, used until a
            // period is stored.
            return getPrefs(context).getLong(KEY_NO_ADS_REWARDED_VIDEOS_REWARDED_PERIOD, DateUtils.HOUR_IN_MILLIS);
        }

        public static void setNoAdsRewardedVideosRewardedPeriod(Context context, long period) {
            getPrefs(context).edit().putLong(KEY_NO_ADS_REWARDED_VIDEOS_REWARDED_PERIOD, period).apply();
        }

        /**
         * @return when the running no-ads period ends, or 0 if none runs.
         */
        public static long getNoAdsRewardedVideosEnding(Context context) {
            // A caller compares this with the current time: a running period has an ending later
            // than now, and with the default 0 no period is running.
            return getPrefs(context).getLong(KEY_NO_ADS_REWARDED_VIDEOS_ENDING, 0);
        }

        public static void setNoAdsRewardedVideosEnding(Context context, long time) {
            // With the default one-hour period, an ending written at time t holds t + 3,600,000.
            getPrefs(context).edit().putLong(KEY_NO_ADS_REWARDED_VIDEOS_ENDING, time).apply();
        }

        public static void setLastServerSynced(Context context, long time) {
            getPrefs(context).edit().putLong(KEY_LAST_SERVER_SYNCED, time).apply();
        }

        public static ConsentStatus getAdMobConsentStatus(Context context) {
            // The status is stored as the enum constant's name; absent gives
            // ConsentStatus.UNKNOWN, and a stored string that is no constant's name makes valueOf
            // throw IllegalArgumentException.
            return ConsentStatus.valueOf(getPrefs(context).getString(KEY_ADMOB_CONSENT_STATUS, ConsentStatus.UNKNOWN.name()));
        }

        /**
         * The private constructor keeps Ads a holder of static methods only.
         */
        private Ads() {
        }

    }

    /**
     * When the Firebase events that are sent only once were sent.
     */
    public static final class Firebase {

        /**
         * The ".FIREBASE." segment separates these keys; each holds a send time, and the getters
         * give 0 while the event has never been recorded as sent.
         */
        private static final String KEY_EVENT_USER_ADDS_FAVORITE_STATION_LAST_SENT = ID + ".FIREBASE.EVENT_USER_ADDS_FAVORITE_STATION_LAST_SENT";
        private static final String KEY_EVENT_USER_KEPT_APP_FOR_3PLUS_DAYS_LAST_SENT = ID + ".FIREBASE.EVENT_USER_KEPT_APP_FOR_3PLUS_DAYS_LAST_SENT";
        private static final String KEY_EVENT_USER_KEPT_APP_FOR_7PLUS_DAYS_LAST_SENT = ID + ".FIREBASE.EVENT_USER_KEPT_APP_FOR_7PLUS_DAYS_LAST_SENT";

        public static long getEventUserAddsFavoriteStationLastSent(Context context) {
            // A caller can test for 0 to decide whether the event still needs sending.
            return getPrefs(context).getLong(KEY_EVENT_USER_ADDS_FAVORITE_STATION_LAST_SENT, 0);
        }

        public static void setEventUserAddsFavoriteStationLastSent(Context context, long time) {
            getPrefs(context).edit().putLong(KEY_EVENT_USER_ADDS_FAVORITE_STATION_LAST_SENT, time).apply();
        }

        public static long getEventUserKeptAppFor3plusDaysLastSent(Context context) {
            return getPrefs(context).getLong(KEY_EVENT_USER_KEPT_APP_FOR_3PLUS_DAYS_LAST_SENT, 0);
        }

        public static void setEventUserKeptAppFor3plusDaysLastSent(Context context, long time) {
            getPrefs(context).edit().putLong(KEY_EVENT_USER_KEPT_APP_FOR_3PLUS_DAYS_LAST_SENT, time).apply();
        }

        public static long getEventUserKeptAppForSevenPlusDaysLastSent(Context context) {
            return getPrefs(context).getLong(KEY_EVENT_USER_KEPT_APP_FOR_7PLUS_DAYS_LAST_SENT, 0);
        }

        /**
         * Writes the 7-plus-days key, the counterpart of the 3-plus-days setter above, which
         * writes its own key.
         */
        public static void setEventUserKeptAppForSevenPlusDaysLastSent(Context context, long time) {
            getPrefs(context).edit().putLong(KEY_EVENT_USER_KEPT_APP_FOR_7PLUS_DAYS_LAST_SENT, time).apply();
        }

        private Firebase() {
        }

    }

    /**
     * No instances: all state lives in SharedPreferences, and every member is static.
     */
    private AppSettings() {
    }

}
