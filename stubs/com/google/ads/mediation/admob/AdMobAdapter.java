/*
 * Stand-in for the Google Mobile Ads (AdMob) SDK, not served here: only the members that
 * pellarex.android.ad_mob calls. The adapter class that keys the extras of an ad request.
 */
package com.google.ads.mediation.admob;

public final class AdMobAdapter {

    private AdMobAdapter() {
    }
}
