/*
 * Stand-in for the StartApp SDK, not served here: only the members that
 * pellarex.android.start_app_ads calls. A banner: it loads as a placeholder that fills its width.
 */
package com.startapp.android.publish.ads.banner;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import stand_ins.AdStandIns;

public class Banner extends FrameLayout {

    private final BannerListener listener;

    public Banner(Context context, BannerListener listener) {
        super(context);
        this.listener = listener;
    }

    public void loadAd() {
        AdStandIns.load(AdStandIns.START_APP, () -> {
            removeAllViews();
            addView(AdStandIns.placeholder(getContext(), AdStandIns.START_APP, "banner"),
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            setOnClickListener(view -> listener.onClick(this));
            listener.onReceiveAd(this);
        }, () -> listener.onFailedToReceiveAd(this));
    }
}
