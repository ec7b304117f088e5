/*
 * Stand-in for the Google Mobile Ads (AdMob) SDK, not served here: only the members that
 * pellarex.android.ad_mob calls. A banner size, in dp.
 */
package com.google.android.gms.ads;

public final class AdSize {

    public static final AdSize BANNER = new AdSize(320, 50);

    final int width;
    final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
