/*
 * Stand-in for the Facebook Audience Network SDK, not served here: only the members that
 * pellarex.android.facebook_ads calls. The settings of the ads; the stand-in shows no ads, so it
 * has no use for the test devices.
 */
package com.facebook.ads;

import java.util.Collection;

public final class AdSettings {

    public static void addTestDevices(Collection<String> deviceIdHashes) {
    }

    private AdSettings() {
    }
}
