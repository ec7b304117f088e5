/*
 * Stand-in for Google Analytics for Android (play-services-analytics, not served here): a tracker that keeps, in
 * order, the hits it is sent, each with the tracker's own fields (tracking id, screen name) added.
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    /**
     * Keys are "trackingId" and "screenName" here, "&tid" and "&cd" in the SDK.
     */
    private final Map<String, String> fields = new HashMap<>();
    private final List<Map<String, String>> sentHits = new ArrayList<>();

    Tracker(String trackingId) {
        fields.put("trackingId", trackingId);
    }

    public synchronized void setScreenName(String screenName) {
        fields.put("screenName", screenName);
    }

    /**
     * @param hit a hit made by one of {@link HitBuilders}.
     */
    public synchronized void send(Map<String, String> hit) {
        final Map<String, String> result = new HashMap<>(fields);
        result.putAll(hit);
        sentHits.add(result);
    }

    /**
     * @return the hits sent so far, oldest first.
     */
    public synchronized List<Map<String, String>> getSentHits() {
        return new ArrayList<>(sentHits);
    }

}
