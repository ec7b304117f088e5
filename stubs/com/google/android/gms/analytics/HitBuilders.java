/*
 * Stand-in for Google Analytics for Android (play-services-analytics, not served here): builds hits as maps of their
 * fields.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public final class HitBuilders {

    public static class ScreenViewBuilder {

        public Map<String, String> build() {
            final Map<String, String> result = new HashMap<>();
            // Keyed "hitType" here, unlike the SDK's "&t".
            result.put("hitType", "screenview");
            return result;
        }

    }

    private HitBuilders() {
    }

}
