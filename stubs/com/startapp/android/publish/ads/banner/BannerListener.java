/*
 * Stand-in for the StartApp SDK, not served here: only the members that
 * pellarex.android.start_app_ads calls. The listener of a banner.
 */
package com.startapp.android.publish.ads.banner;

import android.view.View;

public interface BannerListener {

    void onReceiveAd(View banner);

    void onFailedToReceiveAd(View banner);

    void onClick(View banner);
}
