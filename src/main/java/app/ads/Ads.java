package app.ads;

import android.content.Context;

import app.R;
import app.utils.AppSettings;

import bratania.android.underdogs.NonNull;

/**
 * Which ads the app shows.
 */
public final class Ads {

    /**
     * @return whether the app shows ads: they are enabled in its settings, and no no-ads period
     * earned by watching a rewarded video is running.
     */
    public static boolean isSupported(@NonNull Context context) {
        // The ending is in epoch milliseconds. An ending at or before now, such as a past one,
        // means no period runs.
        return context.getResources().getBoolean(R.bool.ads__enabled)
                && AppSettings.Ads.getNoAdsRewardedVideosEnding(context) <= System.currentTimeMillis();
    }//isSupported()

    /**
     * @return whether the ad slots of the lists show normal banners ({@code true}) or native ads.
     */
    public static boolean isUsingNormalBannerInLists(@NonNull Context context) {
        // Read from a boolean resource, so each build chooses its kind of banner.
        return context.getResources().getBoolean(R.bool.ads__lists__use_normal_banners);
    }//isUsingNormalBannerInLists()

    private Ads() {
    }

}
