/*
 * Sends custom analytics events to Firebase, each tagged with the web-service country code read
 * from AppSettings. Event.send first skips the favorite-station event if its last-sent time is
 * already stored, then trims the parameter value, builds a Bundle with the country code and the
 * optional parameter, and logs the event under a name prefixed with that same code. After logging,
 * it stores the send time for the favorite-station event, so later calls to send for it return
 * early.
 */
package app.utils;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Log events to Firebase Analytics.
 */
public final class FirebaseAnalytics {
    private static final String ID = "ad3e494c-1f85fe79-7e7f8784-c8775668.FirebaseAnalytics";

    public static final int MAX_LEN__EVENT_NAME = 40;
    public static final int MAX_LEN__PARAM_NAME = 40;
    public static final int MAX_LEN__STRING_PARAM = 100;

    public static final String PARAM__COUNTRY_CODE = "country_code";
    public static final String PARAM__STATION_NAME = "station_name";

    public enum Event {
        USER_LISTENED_TO_RADIO_FOR_ONE_PLUS_MINUTES("user_listened_for_1plus_mins"),
        USER_LISTENED_TO_RADIO_FOR_THREE_PLUS_MINUTES("user_listened_for_3plus_mins"),
        USER_ADDS_FAVORITE_STATION("user_adds_favorite_station"),
        USER_SAW_FIFTH_INTERSTITIAL_AD("user_saw_fifth_interstitial_ad"),
        USER_SAW_TENTH_INTERSTITIAL_AD("user_saw_tenth_interstitial_ad"),
        USER_KEPT_APP_FOR_3PLUS_DAYS("user_kept_app_for_3plus_days"),
        USER_KEPT_APP_FOR_7PLUS_DAYS("user_kept_app_for_7plus_days"),
        USER_OPENS_APP_AT_3RD_TIME("user_opens_app_at_3rd_time");

        /**
         * Base event name before the country-code prefix is added.
         */
        private final String eventName;

        Event(final String eventName) {
            this.eventName = eventName;
        }

        /**
         * Send this event to Firebase analytics.
         * Automatically prefix event names with country codes.
         * e.g. if original event name is "user_add_favorite_station" and country is Canada,
         * it becomes "ca_user_add_favorite_station".
         */
        public void send(final Context context, final String paramName, String paramValue) {
            // Only USER_ADDS_FAVORITE_STATION has a guard here; any stored timestamp above zero
            // means it was already logged. Every other event is sent on each call.
            switch (this) {
                case USER_ADDS_FAVORITE_STATION:
                    // This event is only sent once
                    if (AppSettings.Firebase.getEventUserAddsFavoriteStationLastSent(context) > 0) {
                        return;
                    }
            }

            // A value longer than 40 characters keeps only its first 40. A null value passes
            // through unchanged and is then left out of the bundle.
            if (paramValue != null && paramValue.length() > 40) {
                paramValue = paramValue.substring(0, 40);
            }// if

            final Bundle bundle = new Bundle();
            bundle.putString(PARAM__COUNTRY_CODE,
                             AppSettings.getWebServiceCountryCode(context));
            // The extra parameter is added only when both its name and value are non-null;
            // otherwise the bundle carries just the country code.
            if (paramName != null && paramValue != null) {
                bundle.putString(paramName, paramValue);
            }// if

            final com.google.firebase.analytics.FirebaseAnalytics firebaseAnalytics
                    = com.google.firebase.analytics.FirebaseAnalytics.getInstance(context);

            // The string comparison is always false, so every event, including the one-minute
            // event, takes its name from the else branch.
            String eventName = null;
            //noinspection ConstantConditions
            if (this == USER_LISTENED_TO_RADIO_FOR_ONE_PLUS_MINUTES
                    && "ui1".equals("ui3")) {
                //@formatter:off
                eventName = "user_listened_to_radio_for_1plus_minutes";
                //@formatter:on
            } else {
                eventName = prefixEventName(context, this.eventName);
            }

            Log.d("RUY_28F9AB10_44", ID + " -> sending event: " + eventName);
            firebaseAnalytics.logEvent(eventName, bundle);

            // The timestamp is written only after logEvent returns, so if logging throws, the
            // event is not marked as sent and a later call tries again.
            switch (this) {
                case USER_ADDS_FAVORITE_STATION:
                    AppSettings.Firebase.setEventUserAddsFavoriteStationLastSent(context,
                                                                                 System
                                                                                         .currentTimeMillis());
                    break;
            }

        }// send()

    }// enum Event

    /**
     * Prefix a custom event name with a country code.
     */
    private static String prefixEventName(final Context context,
                                          final String eventName) {
        // For example, code "bd" and "user_opens_app_at_3rd_time" give
        // "bd_user_opens_app_at_3rd_time". A null code is formatted as "null".
        return String.format("%s_%s",
                             AppSettings.getWebServiceCountryCode(context),
                             eventName);
    }

    private FirebaseAnalytics() {
    }//prevents instantiation

}// class FirebaseAnalytics
