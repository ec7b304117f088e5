package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.R;
import app.ads.AdMob;
import app.ads.Ads;
import app.utils.AppSettings;

import pellarex.android.ads.AdView;
import pellarex.android.ads.AdViewEventListener;
import pellarex.android.start_app_ads.StartAppAds;

import bratania.android.underdogs.CallSuper;
import bratania.android.underdogs.Nullable;

/**
 * Shows a banner ad (AdMob's, or StartApp's when AdMob's fails to load) in the container
 * {@code fragment__ads__banner_container} of its view. Used alone it is just that banner; its
 * subclasses put the container in their own layouts.
 */
public class AdsFragment extends BaseFragment {

    @Nullable
    private AdView bannerAdView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment__ads, container, false);
    }//onCreateView()

    @Override
    @CallSuper
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Null when the layout has no such container or the view is not made. Then no banner
        // shows.
        if (getBannerAdContainer() != null && Ads.isSupported(getContext())) {
            if (AdMob.isSupported(getContext())) {
                // The saved consent status goes with the AdMob banner.
                showBannerAd(new pellarex.android.ad_mob.AdView(getContext(), AppSettings.Ads.getAdMobConsentStatus(getContext())));
                // bannerAdView is the AdMob view that showBannerAd() has just set.
                bannerAdView.setEventListener(new AdViewEventListener() {
                    @Override
                    public void onLoaded() {
                    }

                    // The load can fail after the view is gone, when there is no container to put
                    // StartApp's banner in.
                    @Override
                    public void onFailedToLoad(int errorCode) {
                        // StartApp's banner takes the place of the failed one.
                        if (getView() != null && StartAppAds.isEnabled(getContext()))
                            showBannerAd(new pellarex.android.start_app_ads.AdView(getContext()));
                    }

                    @Override
                    public void onVideoEnded() {
                    }
                });
            } else if (StartAppAds.isEnabled(getContext()))
                showBannerAd(new pellarex.android.start_app_ads.AdView(getContext()));
        }
    }//onActivityCreated()

    /**
     * Shows or hides the banner's container, for example while the soft input shows.
     */
    public void showBannerAdContainer(boolean show) {
        final ViewGroup container = getBannerAdContainer();
        // GONE rather than INVISIBLE, so the layout gives the space back.
        if (container != null) container.setVisibility(show ? View.VISIBLE : View.GONE);
    }//showBannerAdContainer()

    @Override
    public void onResume() {
        super.onResume();
        // The banner's pause and resume follow the fragment's own lifecycle.
        if (bannerAdView != null) bannerAdView.resume();
    }//onResume()

    @Override
    public void onPause() {
        if (bannerAdView != null) bannerAdView.pause();
        super.onPause();
    }//onPause()

    @Override
    public void onDestroy() {
        if (bannerAdView != null) bannerAdView.destroy();
        super.onDestroy();
    }//onDestroy()

    @Nullable
    private ViewGroup getBannerAdContainer() {
        final View view = getView();
        return view == null ? null : view.findViewById(R.id.fragment__ads__banner_container);
    }//getBannerAdContainer()

    /**
     * Puts the banner in the container in place of the one shown before, and loads it.
     */
    private void showBannerAd(AdView adView) {
        // Callers check that the view exists, since the container is dereferenced without a check.
        final ViewGroup container = getBannerAdContainer();
        // Only one banner is ever in the container. The old one is removed and destroyed first.
        if (bannerAdView != null) {
            container.removeView(bannerAdView.getView());
            bannerAdView.destroy();
        }
        bannerAdView = adView;
        container.addView(adView.getView());
        // Loads only once the view is in the container.
        adView.loadAd();
    }//showBannerAd()

}
