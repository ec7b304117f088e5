package app.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.R;

import pellarex.android.ad_mob.NativeAdView;
import pellarex.android.ads.AdView;
import pellarex.android.start_app_ads.NativeAd;

import bratania.android.fad7.utils.Views;
import bratania.android.underdogs.LayoutRes;
import bratania.android.underdogs.NonNull;

/**
 * View holder for {@link AdView}.
 */
public final class AdViewHolder extends RecyclerView.ViewHolder {

    /**
     * View type.
     */
    @LayoutRes
    public static final int VIEW_TYPE_AND_LAYOUT_ID = R.layout.ad_view_container;

    /**
     * Ads container view.
     */
    @NonNull
    private final ViewGroup adViewContainer;

    /**
     * Creates new instance of {@link AdViewHolder}.
     *
     * @param itemView the holder's item view.
     */
    public AdViewHolder(@NonNull View itemView) {
        super(itemView);

        adViewContainer = Views.findById(itemView, R.id.ad_view_container);
    }

    /**
     * Removes all views from the {@link #adViewContainer}.
     */
    public void removeAllViews() {
        adViewContainer.removeAllViews();
    }

    /**
     * Shows the {@code adView} on the {@link #adViewContainer}.
     *
     * @param adView the ads view.
     * @param shown  whether the ad should be shown.
     */
    public void showBannerAd(AdView adView, boolean shown) {
        // Native ad views are attached even before they load. Other ad views are attached only
        // when loaded and shown is true; anything else empties the container.
        if (adView instanceof NativeAdView || adView instanceof NativeAd || (adView != null && shown && adView.isLoaded())) {
            final View view = adView.getView();
            // This skips re-adding when the same view is already the first child, which avoids
            // detach/attach churn on rebinds.
            if (view != null && (adViewContainer.getChildCount() == 0 || adViewContainer.getChildAt(0) != view)) {
                adViewContainer.removeAllViews();
                // The layout width follows the ad: WRAP_CONTENT only if the ad asks for it,
                // MATCH_PARENT otherwise.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        adView.getWidth() == ViewGroup.LayoutParams.WRAP_CONTENT
                                ? ViewGroup.LayoutParams.WRAP_CONTENT
                                : ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.gravity = Gravity.CENTER_HORIZONTAL;
                adViewContainer.addView(view, lp);
            }
        } else
            removeAllViews();
    }
}
