/*
 * Stand-in for Google Analytics for Android (play-services-analytics, not served here): hands out trackers that keep
 * the hits they are sent. Only the members that the app calls.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {

    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }

    private GoogleAnalytics() {
    }

}
