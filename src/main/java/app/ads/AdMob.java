package app.ads;

import android.content.Context;
import android.text.TextUtils;

import app.R;

import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

/**
 * The app's AdMob ads (made by {@link pellarex.android.ad_mob}, whose ad unit ids are the app's
 * string resources {@code dl_ad_mob__025f9c20__*__ad_unit_id}).
 */
public final class AdMob {

    /**
     * @return whether the app shows AdMob ads: {@link Ads#isSupported(Context)} and AdMob is
     * enabled in the settings.
     */
    public static boolean isSupported(@NonNull Context context) {
        // False during a no-ads period even when AdMob is enabled, since Ads.isSupported() comes
        // first.
        return Ads.isSupported(context) && context.getResources().getBoolean(R.bool.ads__ad_mob__enabled);
    }//isSupported()

    /**
     * @return the ad unit id of the native ads, or {@code null} if there is none.
     */
    @Nullable
    public static String getNativeAdAdvancedAdUnitId(@NonNull Context context) {
        // The unit ids are string resources, so a build can disable a format by leaving its string
        // empty.
        return getAdUnitId(context, R.string.dl_ad_mob__025f9c20__native_ad_advanced__ad_unit_id);
    }//getNativeAdAdvancedAdUnitId()

    /**
     * @return the ad unit id of the rewarded videos, or {@code null} if there is none.
     */
    @Nullable
    public static String getRewardedVideoAdUnitId(@NonNull Context context) {
        return getAdUnitId(context, R.string.dl_ad_mob__025f9c20__rewarded_video__ad_unit_id);
    }//getRewardedVideoAdUnitId()

    @Nullable
    private static String getAdUnitId(@NonNull Context context, int resId) {
        final String result = context.getString(resId);
        // An empty resource means there is no ad unit, so callers get null rather than "".
        return TextUtils.isEmpty(result) ? null : result;
    }//getAdUnitId()

    /**
     * Holds only static methods; never instantiated.
     */
    private AdMob() {
    }

}
