package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.reward.RewardedVideoAd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.R;
import app.adapters.AdViewHolder;
import app.utils.AppSettings;
import pellarex.android.ad_mob.InterstitialAd;
import pellarex.android.ad_mob.NativeAdView;
import pellarex.android.ad_mob.RewardedVideo;
import pellarex.android.ads.AdView;
import pellarex.android.ads.AdViewEventListener;
import pellarex.android.ads.Interstitial;
import pellarex.android.ads.InterstitialEventListener;
import pellarex.android.ads.RewardedVideoEventListener;
import pellarex.android.start_app_ads.NativeAd;
import pellarex.android.start_app_ads.StartAppAds;
import stand_ins.AdStandIns;

/**
 * The ads as BaseAdsActivity and the list adapters join them (those stay for the app layer).
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    private Activity activity;
    private final List<String> events = new ArrayList<>();
    private Interstitial interstitialAd;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        AdStandIns.NO_FILL.clear();
    }

    @Test
    public void adMobInterstitialLoadsAndShows() {
        setupAdMobInterstitialAd();
        idle();
        assertEquals("[loaded]", events.toString());
        assertTrue(interstitialAd.isLoaded());

        interstitialAd.show();
        assertEquals("AdMob interstitial", closeShownAd());
        assertEquals("[loaded, opened, closed]", events.toString());
    }

    @Test
    public void startAppInterstitialTakesOverWhenAdMobFailsToLoad() {
        AdStandIns.NO_FILL.add(AdStandIns.AD_MOB);
        setupAdMobInterstitialAd();
        idle();
        assertEquals("[failed 3, loaded]", events.toString());
        assertTrue(interstitialAd instanceof pellarex.android.start_app_ads.InterstitialAd);

        interstitialAd.show();
        assertEquals("StartApp interstitial", closeShownAd());
        assertEquals("[failed 3, loaded, opened, closed]", events.toString());
    }

    @Test
    public void bannerAndNativeAdsFillTheirListSlots() {
        final AdView adMobBanner = new pellarex.android.ad_mob.AdView(activity, AppSettings.Ads.getAdMobConsentStatus(activity));
        final ViewGroup slot = showInListSlot(adMobBanner);
        assertEquals("AdMob banner", texts(slot));
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, adMobBanner.getView().getLayoutParams().width);

        final AdView adMobNative = new NativeAdView(activity, AppSettings.Ads.getAdMobConsentStatus(activity),
                R.layout.dl_ad_mob__025f9c20__ad_mob__native_ad__unified__for__lists);
        assertEquals("Ad AdMob native ad A placeholder of the AdMob stand-in", texts(showInListSlot(adMobNative)));
        assertEquals(View.VISIBLE, adMobNative.getView().getVisibility());

        final AdView startAppBanner = new pellarex.android.start_app_ads.AdView(activity);
        assertEquals("StartApp banner", texts(showInListSlot(startAppBanner)));
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, startAppBanner.getView().getLayoutParams().width);

        for (NativeAd.Layout layout : NativeAd.Layout.values()) {
            final AdView startAppNative = new NativeAd(activity, layout);
            final ViewGroup nativeSlot = showInListSlot(startAppNative);
            assertEquals("StartApp native ad A placeholder of the StartApp stand-in", texts(nativeSlot));
            assertEquals(View.GONE, nativeSlot.findViewById(R.id.dl_saa__e296b38e__text__title__placeholder).getVisibility());
        }
    }

    @Test
    public void nativeAdThatFailsToLoadStaysHidden() {
        AdStandIns.NO_FILL.add(AdStandIns.AD_MOB);
        final AdView adMobNative = new NativeAdView(activity, AppSettings.Ads.getAdMobConsentStatus(activity),
                R.layout.dl_ad_mob__025f9c20__ad_mob__native_ad__unified);
        showInListSlot(adMobNative);
        assertEquals("[failed 3]", events.toString());
        assertFalse(adMobNative.isLoaded());
        assertEquals(View.GONE, adMobNative.getView().getVisibility());
    }

    @Test
    public void rewardedVideoOnceWatchedRewards() {
        final RewardedVideo ad = new RewardedVideo(activity, AppSettings.Ads.getAdMobConsentStatus(activity));
        ad.setEventListener(new Events());
        ad.loadAd();
        idle();
        assertTrue(ad.isLoaded());

        ad.show();
        assertEquals("[loaded, opened, started]", events.toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(RewardedVideoAd.VIDEO_LENGTH_MS));
        assertEquals("AdMob rewarded video", closeShownAd());
        assertEquals("[loaded, opened, started, completed, rewarded, closed]", events.toString());
    }

    @Test
    public void adsAreSupportedOutsideANoAdsPeriod() {
        assertTrue(Ads.isSupported(activity));
        assertTrue(AdMob.isSupported(activity));
        assertEquals("ca-app-pub-3940256099942544/5224354917", AdMob.getRewardedVideoAdUnitId(activity));

        // As BaseAdsActivity rewards a watched video
        AppSettings.Ads.setNoAdsRewardedVideosEnding(activity, System.currentTimeMillis()
                + AppSettings.Ads.getNoAdsRewardedVideosRewardedPeriod(activity));
        assertFalse(Ads.isSupported(activity));
        assertFalse(AdMob.isSupported(activity));

        AppSettings.Ads.setNoAdsRewardedVideosEnding(activity, System.currentTimeMillis() - DateUtils.SECOND_IN_MILLIS);
        assertTrue(Ads.isSupported(activity));
        assertTrue(AdMob.isSupported(activity));
    }

    /**
     * As BaseAdsActivity sets up its interstitial: AdMob's, and StartApp's when AdMob's fails to load.
     */
    private void setupAdMobInterstitialAd() {
        interstitialAd = new InterstitialAd(activity, AppSettings.Ads.getAdMobConsentStatus(activity));
        interstitialAd.setEventListener(new Events() {
            @Override
            public void onFailedToLoad(int errorCode) {
                super.onFailedToLoad(errorCode);
                if (Ads.isSupported(activity) && StartAppAds.isEnabled(activity)) {
                    interstitialAd = new pellarex.android.start_app_ads.InterstitialAd(activity);
                    interstitialAd.setEventListener(new Events());
                    interstitialAd.load();
                }
            }
        });
        interstitialAd.load();
    }

    /**
     * As the list adapters show an ad in a slot: a native ad at once, a banner once it has loaded.
     *
     * @return the slot's container.
     */
    private ViewGroup showInListSlot(AdView adView) {
        final View itemView = LayoutInflater.from(activity).inflate(AdViewHolder.VIEW_TYPE_AND_LAYOUT_ID, new FrameLayout(activity), false);
        final AdViewHolder holder = new AdViewHolder(itemView);
        final ViewGroup container = itemView.findViewById(R.id.ad_view_container);
        holder.showBannerAd(adView, true);
        adView.setEventListener(new Events() {
            @Override
            public void onLoaded() {
                super.onLoaded();
                holder.showBannerAd(adView, true);
                adView.fillAdContent();
            }
        });
        adView.loadAd();
        assertEquals(adView instanceof NativeAdView || adView instanceof NativeAd ? 1 : 0, container.getChildCount());
        idle();
        if (adView.isLoaded()) assertSame(adView.getView(), container.getChildAt(0));
        return container;
    }

    /**
     * @return the texts of the full-screen ad shown, once the user has closed it.
     */
    private static String closeShownAd() {
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        final String result = texts(dialog.getWindow().getDecorView());
        dialog.dismiss();
        idle();
        return result;
    }

    private static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        final StringBuilder result = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final String text = texts(((ViewGroup) view).getChildAt(i));
                if (!text.isEmpty()) result.append(result.length() > 0 ? " " : "").append(text);
            }
        return result.toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private class Events implements AdViewEventListener, InterstitialEventListener, RewardedVideoEventListener {
        @Override public void onLoaded() { events.add("loaded"); }
        @Override public void onFailedToLoad(int errorCode) { events.add("failed " + errorCode); }
        @Override public void onVideoEnded() { events.add("video ended"); }
        @Override public void onOpened() { events.add("opened"); }
        @Override public void onStarted() { events.add("started"); }
        @Override public void onClosed() { events.add("closed"); }
        @Override public void onRewarded(Object reward) { events.add("rewarded"); }
        @Override public void onCompleted() { events.add("completed"); }
    }
}
