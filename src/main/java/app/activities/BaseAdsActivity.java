/*
 * Runs the ads shared by the app's activities: an interstitial, a native ad shown inside a leaving
 * dialog, and, in MainActivity only, a rewarded video that grants an ad-free period. onCreate
 * starts all loads, each AdMob load falls back to StartApp on failure, and onDestroy tears every
 * ad down. The lifecycle methods keep the visible flag, which gates showing the interstitial.
 * NativeAdFragment reads the activity's native ad field directly and moves that view into its own
 * body. Dialog answers come back through fad7Messenger, and a reward stores an end time in
 * AppSettings and restarts the activity.
 */
package app.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import app.R;
import app.ads.AdMob;
import app.ads.Ads;
import app.ads.FacebookAn;
import app.fragments.AdsFragment;
import app.services.RadioChannelPlayerService;
import app.utils.AppSettings;
import app.utils.DateTime;
import app.utils.FirebaseAnalytics;

import pellarex.android.ad_mob.InterstitialAd;
import pellarex.android.ad_mob.NativeAdView;
import pellarex.android.ads.AdView;
import pellarex.android.ads.AdViewEventListener;
import pellarex.android.ads.Interstitial;
import pellarex.android.ads.InterstitialEventListener;
import pellarex.android.ads.RewardedVideo;
import pellarex.android.ads.RewardedVideoEventListener;
import pellarex.android.facebook_ads.Fa;
import pellarex.android.start_app_ads.NativeAd;
import pellarex.android.start_app_ads.StartAppAds;

import bratania.android.fad7.ActivityWithFragments;
import bratania.android.fad7.Fad7;
import bratania.android.fad7.Fad7Handler;
import bratania.android.fad7.utils.Views;
import bratania.android.underdogs.CallSuper;
import bratania.android.underdogs.Internal;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Param;

/**
 * Base class of all {@link android.app.Activity}'s that play ads.
 */
public abstract class BaseAdsActivity extends BaseActivity {

    public static final int FIRST_TASK_ID = 198;
    /**
     * Prefix for this class's log messages.
     */
    private static final String ID = "be63eb0e-4a1600a9-740c826e-2d7072c0.BaseAdsActivity";

    /**
     * Task id given to the ad-free confirmation dialog; fad7Messenger matches on it to know a
     * button press belongs to that offer.
     */
    private static final int TASK__NO_ADS_REWARDED_VIDEO = 99;

    /**
     * Current interstitial, AdMob first and StartApp after an AdMob load failure; null when
     * neither is supported or after onDestroy.
     */
    private Interstitial interstitialAd;
    /**
     * Native ad for NativeAdFragment, which reads this field from the activity; when it is null or
     * not loaded, the fragment shows an empty TextView in its place.
     */
    private AdView nativeAdViewForNativeAdFragment;
    /**
     * Built only for MainActivity; resumed and paused together with the activity and destroyed in
     * onDestroy.
     */
    private RewardedVideo rewardedVideoAd;
    /**
     * True from onStart/onResume until onPause/onStop; showInterstitialAd does nothing while it is
     * false.
     */
    private boolean visible = false;
    /**
     * Set when an interstitial is shown or reports onOpened, cleared by onClosed; read by
     * isInterstitialAdBeingShown and showInterstitialAd.
     */
    private boolean interstitialAdBeingShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FacebookAn.stealAndPrintTestDeviceIdToStdout(this);
        Log.d("RUY_28F9AB10_44", "Fa's test device ID: " + Fa.getTestDeviceId(this));
        Fa.addTestDeviceIds(this,
                "1b3d21b8a97e76e8a70dfc16b54994308c38da894d0563c1f9b26403075ddd4c",
                "bcdda6118092fcf61c2fd560f3c6e8cd089db6ef45f8da1dc45c621dc6648272");

        // Starts an AdMob interstitial load; a failed load switches to StartApp from the listener.
        setupInterstitialAds();
        // Loads the leaving-dialog native ad only when the native popup setting is on and AdMob is
        // supported.
        checkToSetupNativeAdFragment();

        // On recreation the fragment manager restores the AdsFragment itself, so adding it again
        // only when there is no saved state avoids a duplicate; layouts without the container skip
        // it.
        if (savedInstanceState == null && findViewById(R.id.fragment__ads__container) != null) {
            Log.d("RUY_28F9AB10_44", ID + "#onCreate() >> Building AdsFragment for R.layout#fragment__ads__container...");
            getSupportFragmentManager().beginTransaction().add(R.id.fragment__ads__container, new AdsFragment()).commit();
        }

        // Acts only in MainActivity and only when ads are supported.
        checkToLoadRewardedVideoAd();

        // The screen-off receiver lives as long as the activity; it is unregistered in onDestroy.
        registerReceiver(screenStateReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    @Override
    protected void onStart() {
        super.onStart();

        visible = true;
    }

    @Override
    protected void onResume() {
        // The rewarded ad is resumed before super.onResume, mirroring onPause, where it is paused
        // before super.onPause.
        if (rewardedVideoAd != null) rewardedVideoAd.resume();

        super.onResume();

        visible = true;

        // When an ad-free period has ended, the stored end is reset to 0 and MainActivity restarts
        // as a fresh instance. Example: end 1000, now 1500 gives a reset and restart; the new
        // instance reads end 0 and does not restart again.
        if (getClass() == MainActivity.class
                && AppSettings.Ads.areNoAdsRewardedVideosEnabled(this)) {
            final long end = AppSettings.Ads.getNoAdsRewardedVideosEnding(this);
            // An end of 0 means no period is running, so without the end > 0 test every resume
            // would restart the activity.
            if (end > 0 && end <= System.currentTimeMillis()) {
                AppSettings.Ads.setNoAdsRewardedVideosEnding(this, 0);
                new ActivityWithFragments.IntentBuilder(this, getClass()).makeRestartTask().start();
                finish();
            }
        }
    }

    @Override
    protected void onPause() {
        if (rewardedVideoAd != null) rewardedVideoAd.pause();

        super.onPause();

        visible = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        visible = false;
    }

    @Override
    protected void onDestroy() {
        // Tries the interstitial before teardown; showInterstitialAd returns at once unless the
        // activity is still marked visible.
        showInterstitialAd();

        // The field is nulled after destroy, so isInterstitialAdLoaded and
        // isInterstitialAdBeingShown return false from here on.
        if (interstitialAd != null) {
            interstitialAd.destroy();
            interstitialAd = null;
        }

        destroyNativeAdsForNativeAdFragment();
        if (rewardedVideoAd != null) rewardedVideoAd.destroy();

        // unregisterReceiver throws if the receiver is not registered; the error is only logged,
        // so super.onDestroy still runs.
        try {
            unregisterReceiver(screenStateReceiver);
        } catch (Throwable t) {
            Log.e("RUY_28F9AB10_44", t.getMessage(), t);
        }

        super.onDestroy();
    }

    /**
     * Destroys the native ad and clears the field, so showNativeAdFragmentForLeaving and the
     * fragment treat it as absent; also used before each new native ad is built.
     */
    private void destroyNativeAdsForNativeAdFragment() {
        if (nativeAdViewForNativeAdFragment != null) {
            nativeAdViewForNativeAdFragment.destroy();
            nativeAdViewForNativeAdFragment = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Nested fragments get the back press first.
        if (checkIfSubFragmentsHandledBackPressEvent(getSupportFragmentManager())) return;

        // In MainActivity with the popup setting on, back shows the leaving dialog instead; when
        // no native ad is ready, the press falls through to the normal back handling.
        if (getClass() == MainActivity.class && AppSettings.Ads.isPopupEnabledForBackButtonExit(this)) {
            if (showNativeAdFragmentForLeaving(false)) return;
        }

        super.onBackPressed();
    }

    @Override
    @CallSuper
    protected void setupCommonOptionMenu(@NonNull Menu menu) {
        super.setupCommonOptionMenu(menu);

        // The ad-free item is handled only for MainActivity; other activities leave it as the base
        // menu set it.
        if (getClass() == MainActivity.class) {
            final MenuItem miNoAdsRewardedVideo = menu.findItem(R.id.action__no_ads_rewarded_video);
            if (miNoAdsRewardedVideo != null) {
                final boolean enabled = AppSettings.Ads.areNoAdsRewardedVideosEnabled(this);
                Log.d("RUY_28F9AB10_44", ID + ": AppSettings.Ads.areNoAdsRewardedVideosEnabled() -> " + enabled);
                // Visible only when ads are supported, the offer is on and no period is running.
                // Example: end = now + 1 hour keeps it hidden; end 0 or any past time shows it.
                miNoAdsRewardedVideo.setVisible(Ads.isSupported(this)
                        && enabled
                        && AppSettings.Ads.getNoAdsRewardedVideosEnding(this) <= System.currentTimeMillis());
                // Enabled only once a rewarded ad has loaded; the ad's onLoaded invalidates the
                // menu, which reruns this method.
                miNoAdsRewardedVideo.setEnabled(miNoAdsRewardedVideo.isVisible() && isRewardedVideoAdLoaded());
            }
        }
    }

    @Override
    @CallSuper
    protected boolean handleCommonMenuItemClicks(int itemId) {
        if (getClass() == MainActivity.class) {
            switch (itemId) {
                case R.id.action__no_ads_rewarded_video: {
                    // The dialog states the reward length, formatted as hours, minutes and seconds
                    // from the stored period; the answer arrives in fad7Messenger under task 99.
                    new Fad7(TASK__NO_ADS_REWARDED_VIDEO, this)
                            .setMessage(getString(R.string.pmsg__no_ads_rewarded_video_confirmation
                                    , DateTime.formatXHoursYMinutesZSeconds(this, AppSettings.Ads.getNoAdsRewardedVideosRewardedPeriod(this))))
                            .setPositiveButton(android.R.string.ok)
                            .setNegativeButton(android.R.string.cancel)
                            .show(getSupportFragmentManager());
                    return true;
                }
            }
        }

        // All other items, and every item outside MainActivity, go to the base class.
        return super.handleCommonMenuItemClicks(itemId);
    }

    @Override
    public Messenger getMessenger(Fad7 fad7) {
        // One messenger serves every dialog of this activity; its handler tells them apart by task
        // id.
        return fad7Messenger;
    }

    /**
     * Built as a field initializer, so it exists before onCreate and any dialog can reach it.
     */
    private final Messenger fad7Messenger = new Messenger(new Fad7Handler() {
        @Override
        public void handleMessage(Fad7 fad7, int taskId, Message msg) {
            super.handleMessage(fad7, taskId, msg);
            switch (taskId) {
                case TASK__NO_ADS_REWARDED_VIDEO: {
                    switch (msg.what) {
                        case Fad7.MSG_POSITIVE_BUTTON: {
                            // The ad is checked again at confirmation; if it is no longer loaded,
                            // OK does nothing.
                            if (isRewardedVideoAdLoaded()) showRewardedVideoAd();
                            break;
                        }
                    }
                    break;
                }
            }
        }
    });

    /**
     * Show the <i>native-ad-fragment</i> to remind user about <i>leaving application</i>.
     *
     * @return {@code true} if the fragment is shown successfully, or {@code false} if there's
     * something wrong.
     */
    protected final boolean showNativeAdFragmentForLeaving(boolean forExit) {
        // Same three checks as NativeAdFragment.onViewCreated; returning false lets onBackPressed
        // fall back to normal back handling.
        if (nativeAdViewForNativeAdFragment == null
                || !nativeAdViewForNativeAdFragment.isLoaded()
                || nativeAdViewForNativeAdFragment.getView() == null)
            return false;

        final NativeAdFragment f = new NativeAdFragment();
        final Bundle args = f.getArguments();
        // Values stored here are string resource ids; the fragment turns Integer values into text
        // with getString. The exit variant has a message with yes exiting and no staying; the
        // other variant has three buttons and no message.
        if (forExit) {
            args.putInt(NativeAdFragment.EXTRA_MESSAGE, R.string.s__confirm_exiting_app);
            args.putInt(NativeAdFragment.EXTRA_NEGATIVE_TEXT, android.R.string.yes);
            args.putInt(NativeAdFragment.EXTRA_NEGATIVE_ACTION, NativeAdFragment.ACTION_EXIT);
            args.putInt(NativeAdFragment.EXTRA_POSITIVE_TEXT, android.R.string.no);
            args.putInt(NativeAdFragment.EXTRA_POSITIVE_ACTION, NativeAdFragment.ACTION_NOTHING);
        } else {
            // Negative shuts down: ACTION_EXIT finishes and pauses the radio; neutral only
            // finishes; positive dismisses and loads a fresh ad.
            args.putInt(NativeAdFragment.EXTRA_NEGATIVE_TEXT, R.string.text__shutdown_radio);
            args.putInt(NativeAdFragment.EXTRA_NEGATIVE_ACTION, NativeAdFragment.ACTION_EXIT);
            args.putInt(NativeAdFragment.EXTRA_NEUTRAL_TEXT, R.string.msg__minimize_app);
            args.putInt(NativeAdFragment.EXTRA_NEUTRAL_ACTION, NativeAdFragment.ACTION_CLOSE);
            args.putInt(NativeAdFragment.EXTRA_POSITIVE_TEXT, R.string.msg__stay_in_app);
            args.putInt(NativeAdFragment.EXTRA_POSITIVE_ACTION, NativeAdFragment.ACTION_NOTHING);
        }
        f.show(getSupportFragmentManager());

        return true;
    }

    protected boolean isInterstitialAdLoaded() {
        return interstitialAd != null && interstitialAd.isLoaded();
    }

    /**
     * Check if the Interstitial Ad is being shown.
     *
     * @return {@code true} if the Interstitial Ad is being shown.
     * @see #showInterstitialAd()
     */
    protected boolean isInterstitialAdBeingShown() {
        // Returns false once onDestroy has nulled the ad, whatever the flag holds.
        return interstitialAd != null && interstitialAdBeingShown;
    }

    /**
     * Show the Interstitial Ad, if it is loaded and this activity is visible.
     *
     * @return {@code true} if the Interstitial Ad is being shown, or {@code false} otherwise.
     * @see #isInterstitialAdBeingShown()
     */
    protected boolean showInterstitialAd() {
        Log.d("RUY_28F9AB10_44", ID + "#showInterstitialAd()");

        if (visible) {
            // Shows only a loaded ad; when nothing is loaded, the flag keeps its current value.
            if (interstitialAd != null && interstitialAd.isLoaded()) {
                interstitialAd.show();
                interstitialAdBeingShown = true;
            }

            // Tests the flag, not the show call, so an ad still marked open from onOpened also
            // passes here and is counted.
            if (interstitialAdBeingShown) {
                // The count is kept in AppSettings, so it keeps growing across activities and
                // restarts.
                final int count = AppSettings.Ads.incrementInterstitialShownCount(this);
                final String message = ID + " -> Interstitial ad shown: " + count;
                Log.i("RUY_28F9AB10_44", message);
                System.out.println("RUY_28F9AB10_44::" + message);
                // Only exact counts send events. Example: count 5 sends the fifth-ad event, 10 the
                // tenth, and 6 sends nothing.
                switch (count) {
                    case 5:
                        FirebaseAnalytics.Event.USER_SAW_FIFTH_INTERSTITIAL_AD.send(this, null, null);
                        break;
                    case 10:
                        FirebaseAnalytics.Event.USER_SAW_TENTH_INTERSTITIAL_AD.send(this, null, null);
                        break;
                }

                // Stores the show time in milliseconds.
                AppSettings.Ads.setInterstitialLastShown(this, System.currentTimeMillis());
                return true;
            }
        }

        return false;
    }

    /**
     * Called after the Interstitial Ad was closed.
     */
    protected void onInterstitialAdClosed() {
    }

    /**
     * Records when the screen turns off; the filter in onCreate admits only ACTION_SCREEN_OFF, and
     * the action test also covers a null intent.
     */
    private final BroadcastReceiver screenStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            final String action = intent != null ? intent.getAction() : null;
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                Log.d("RUY_28F9AB10_44", ID + ": received: " + action);
                // Display.getState is read only on Lollipop and newer; any failure while reading
                // it is logged and the time is still stored.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    try {
                        Log.d("RUY_28F9AB10_44", ID + ": default display's state: " + getWindow().getWindowManager().getDefaultDisplay().getState());
                    } catch (Throwable t) {
                        Log.e("RUY_28F9AB10_44", t.getMessage(), t);
                    }

                AppSettings.setDeviceLastScreenOff(context, System.currentTimeMillis());
            }
        }
    };

    /**
     * Also called when the leaving dialog is dismissed with ACTION_NOTHING, so each dismissal
     * loads a new native ad.
     */
    private void checkToSetupNativeAdFragment() {
        if (AppSettings.Ads.isPopupNativeEnabled(getContext()) && AdMob.isSupported(getContext()))
            setupAdMobForNativeAdFragment();
    }

    /**
     * Setup native ads.
     * If a native Ad is already being shown, it will be destroyed.
     */
    private void setupAdMobForNativeAdFragment() {
        if (!AdMob.isSupported(getContext())) return;

        final String id = AdMob.getNativeAdAdvancedAdUnitId(getContext());
        // Without an AdMob native unit id nothing is built, and the current native ad, if any, is
        // kept.
        if (id == null) return;

        // The old native ad is destroyed before its replacement is built, so only one native ad
        // exists at a time.
        destroyNativeAdsForNativeAdFragment();

        // The ad view is built with a wrapper themed like the dialog, so its layout inflates with
        // the dialog's style rather than the activity's. The wrapper has a theme of its own, so the
        // activity's theme is left as it is.
        final ContextWrapper contextWrapper = new ContextThemeWrapper(getContext(), R.style.AlertDialogTheme);
        // Uses the current AdMob consent status from AppSettings.
        nativeAdViewForNativeAdFragment =
                new NativeAdView(contextWrapper
                        , AppSettings.Ads.getAdMobConsentStatus(this)
                        , R.layout.dl_ad_mob__025f9c20__ad_mob__native_ad__unified);
        nativeAdViewForNativeAdFragment.setEventListener(new AdViewEventListener() {
            @Override
            public void onLoaded() {
                Log.d("RUY_28F9AB10_44", BaseAdsActivity.this.getClass() + " -> AdMob NativeAdView -> onLoaded()");
            }

            @Override
            public void onFailedToLoad(int errorCode) {
                Log.d("RUY_28F9AB10_44", BaseAdsActivity.this.getClass() + " -> AdMob NativeAdView -> onFailedToLoad() -> " + errorCode);

                // AdMob load failure falls back to StartApp, which replaces this view in the
                // field.
                setupStartAppForNativeAdFragment();
            }

            @Override
            public void onVideoEnded() {
            }
        });

        nativeAdViewForNativeAdFragment.loadAd();
    }

    /**
     * Setup native ads using StartApp SDK.
     */
    private void setupStartAppForNativeAdFragment() {
        // If StartApp is unavailable, returns before destroying anything, so the field keeps the
        // failed AdMob view.
        if (!Ads.isSupported(getContext())) return;
        if (!StartAppAds.isEnabled(getContext())) return;

        // The failed ad that this one replaces is destroyed first.
        destroyNativeAdsForNativeAdFragment();

        // Themed like the AdMob path, so both ad views inflate with the dialog's style.
        final ContextWrapper contextWrapper = new ContextThemeWrapper(getContext(), R.style.AlertDialogTheme);
        nativeAdViewForNativeAdFragment =
                new NativeAd(contextWrapper, NativeAd.Layout.BIG);
        nativeAdViewForNativeAdFragment.setEventListener(new AdViewEventListener() {
            @Override
            public void onLoaded() {
                Log.d("RUY_28F9AB10_44", BaseAdsActivity.this.getClass() + " -> StartApp NativeAdView -> onLoaded()");
            }

            @Override
            public void onFailedToLoad(int errorCode) {
                // A StartApp failure is only logged; there is no further fallback or retry.
                Log.d("RUY_28F9AB10_44", BaseAdsActivity.this.getClass() + " -> StartApp NativeAdView -> onFailedToLoad() -> " + errorCode);
            }

            @Override
            public void onVideoEnded() {
            }
        });

        nativeAdViewForNativeAdFragment.loadAd();
    }

    private void setupInterstitialAds() {
        // Starts with AdMob only; StartApp is reached only through an AdMob load failure.
        setupAdMobInterstitialAd();
    }

    /**
     * Create a {@link Interstitial} using {@link AdMob} for interstitial Ads.
     * If an Ad is being shown, it will be destroyed.
     */
    private void setupAdMobInterstitialAd() {
        if (!AdMob.isSupported(getContext())) return;

        if (interstitialAd != null) {
            // The field is cleared before destroy(), so anything reading it while the old ad is
            // torn down sees null instead of that ad.
            final Interstitial tmp = interstitialAd;
            interstitialAd = null;
            tmp.destroy();
        }

        interstitialAd = new InterstitialAd(
                this
                , AppSettings.Ads.getAdMobConsentStatus(this));
        interstitialAd.setEventListener(new InterstitialEventListener() {
            @Override
            public void onLoaded() {
            }

            @Override
            public void onFailedToLoad(int errorCode) {
                // Replaces this AdMob interstitial with a StartApp one.
                setupStartAppInterstitialAd();
            }

            @Override
            public void onOpened() {
                interstitialAdBeingShown = true;
            }

            @Override
            public void onClosed() {
                interstitialAdBeingShown = false;

                // Reloads through the field, which holds the current ad; no reload while the
                // activity is finishing.
                if (!isFinishing()) interstitialAd.load();

                // Subclasses hook here after the flag is cleared and any reload has started.
                onInterstitialAdClosed();
            }
        });
        interstitialAd.load();
    }

    /**
     * Create a {@link Interstitial} using StartApp SDK.
     * If an Ad is being shown, it will be destroyed.
     */
    private void setupStartAppInterstitialAd() {
        if (!Ads.isSupported(getContext())) return;
        if (!StartAppAds.isEnabled(getContext())) return;

        if (interstitialAd != null) {
            final Interstitial tmp = interstitialAd;
            interstitialAd = null;
            tmp.destroy();
        }

        // Uses the StartApp InterstitialAd by its full name, because the AdMob class of the same
        // name is imported.
        interstitialAd = new pellarex.android.start_app_ads.InterstitialAd(this);
        interstitialAd.setEventListener(new InterstitialEventListener() {
            @Override
            public void onLoaded() {
            }

            // Failures are ignored; no further fallback or retry.
            @Override
            public void onFailedToLoad(int errorCode) {
            }

            @Override
            public void onOpened() {
                interstitialAdBeingShown = true;
            }

            @Override
            public void onClosed() {
                interstitialAdBeingShown = false;

                if (!isFinishing()) interstitialAd.load();

                onInterstitialAdClosed();
            }
        });
        interstitialAd.load();
    }

    private void checkToLoadRewardedVideoAd() {
        // Only in MainActivity, while not finishing and with ads supported; invalidating the menu
        // shows the item disabled until the ad loads.
        if (!isFinishing() && getClass() == MainActivity.class && Ads.isSupported(this)) {
            checkToLoadAdMobRewardedVideoAd();
            supportInvalidateOptionsMenu();
        }
    }

    private void checkToLoadAdMobRewardedVideoAd() {
        if (!AdMob.isSupported(this)) return;
        final String id = AdMob.getRewardedVideoAdUnitId(this);
        // Without a rewarded unit id, any existing rewarded ad is kept.
        if (id == null) return;

        // The old ad's listener is detached first, and the ad destroyed. Its later callbacks then
        // can neither reload nor grant a reward alongside the replacement ad.
        if (rewardedVideoAd != null) {
            rewardedVideoAd.setEventListener(null);
            rewardedVideoAd.destroy();
        }
        rewardedVideoAd = new pellarex.android.ad_mob.RewardedVideo(this
                , AppSettings.Ads.getAdMobConsentStatus(this));
        rewardedVideoAd.setEventListener(new RewardedVideoEventListener() {
            @Override
            public void onLoaded() {
                Log.d("RUY_28F9AB10_44", BaseAdsActivity.this.getClass() + "::RewardedVideoEventListener::onLoaded()");

                // Reruns setupCommonOptionMenu, which enables the item now that the ad is loaded.
                supportInvalidateOptionsMenu();
            }

            @Override
            public void onFailedToLoad(int errorCode) {
                Log.d("RUY_28F9AB10_44", BaseAdsActivity.this.getClass() + "::RewardedVideoEventListener::onFailedToLoad() -> " + errorCode);
            }

            @Override
            public void onOpened() {
            }

            @Override
            public void onStarted() {
            }

            @Override
            public void onClosed() {
                Log.d("RUY_28F9AB10_44", BaseAdsActivity.this.getClass() + "::RewardedVideoEventListener::onClosed()");

                // Each close builds a fresh rewarded ad, so the menu item becomes enabled again
                // once the new one loads; not while finishing, as after a reward.
                if (!isFinishing()) checkToLoadAdMobRewardedVideoAd();
            }

            @Override
            public void onRewarded(Object reward) {
                // Called from the ad's listener; it stores the new end time and restarts the
                // activity.
                rewardUserForWatchingVideoAdAndRestart();
            }

            @Override
            public void onCompleted() {
            }
        });

        rewardedVideoAd.loadAd();
    }

    protected boolean isRewardedVideoAdLoaded() {
        // False when no rewarded ad was ever built, as outside MainActivity.
        return rewardedVideoAd != null ? rewardedVideoAd.isLoaded() : false;
    }

    protected void showRewardedVideoAd() {
        // Does nothing unless an ad exists and is loaded.
        if (rewardedVideoAd != null && rewardedVideoAd.isLoaded())
            rewardedVideoAd.show();
    }

    private void rewardUserForWatchingVideoAdAndRestart() {
        // End = now + reward period. Example: now 1,000,000 ms and period 3,600,000 ms give end
        // 4,600,000; until then the menu item stays hidden, and the first onResume after it resets
        // the end and restarts.
        AppSettings.Ads.setNoAdsRewardedVideosEnding(getContext(), System.currentTimeMillis() + AppSettings.Ads.getNoAdsRewardedVideosRewardedPeriod(getContext()));
        // Finishing this instance after starting the restart makes the new instance pick up the
        // stored end time.
        new ActivityWithFragments.IntentBuilder(getContext(), getClass()).makeRestartTask().start();
        finish();
    }

    /**
     * Dialog for the leaving prompt; it casts its host to BaseAdsActivity and borrows the
     * activity's native ad view instead of loading its own.
     */
    @Internal
    public static final class NativeAdFragment extends Fad7 {

        private static final String ID = "495219ea-53942498-48b3e8ff-fe138b1a.NativeAdFragment";

        /**
         * Data type: {@link Integer} or {@link CharSequence}. Default is no message.
         */
        @Param(type = Param.Type.INPUT, dataTypes = {int.class, CharSequence.class})
        public static final String EXTRA_MESSAGE = ID + ".MESSAGE";

        /**
         * Data type: {@link Integer} or {@link CharSequence}. Default is no text.
         */
        @Param(type = Param.Type.INPUT, dataTypes = {int.class, CharSequence.class})
        public static final String EXTRA_NEGATIVE_TEXT = ID + ".NEGATIVE_TEXT";

        /**
         * Data type: {@link Integer}. Default is {@link #ACTION_NOTHING}.
         *
         * @see #ACTION_NOTHING
         * @see #ACTION_EXIT
         * @see #ACTION_CLOSE
         */
        @Param(type = Param.Type.INPUT, dataTypes = int.class)
        public static final String EXTRA_NEGATIVE_ACTION = ID + ".NEGATIVE_ACTION";

        /**
         * Data type: {@link Integer} or {@link CharSequence}. Default is no text.
         */
        @Param(type = Param.Type.INPUT, dataTypes = {int.class, CharSequence.class})
        public static final String EXTRA_NEUTRAL_TEXT = ID + ".NEUTRAL_TEXT";

        /**
         * Data type: {@link Integer}. Default is {@link #ACTION_NOTHING}.
         *
         * @see #ACTION_NOTHING
         * @see #ACTION_EXIT
         * @see #ACTION_CLOSE
         */
        @Param(type = Param.Type.INPUT, dataTypes = int.class)
        public static final String EXTRA_NEUTRAL_ACTION = ID + ".NEUTRAL_ACTION";

        /**
         * Data type: {@link Integer} or {@link CharSequence}. Default is no text.
         */
        @Param(type = Param.Type.INPUT, dataTypes = {int.class, CharSequence.class})
        public static final String EXTRA_POSITIVE_TEXT = ID + ".POSITIVE_TEXT";

        /**
         * Data type: {@link Integer}. Default is {@link #ACTION_NOTHING}.
         *
         * @see #ACTION_NOTHING
         * @see #ACTION_EXIT
         * @see #ACTION_CLOSE
         */
        @Param(type = Param.Type.INPUT, dataTypes = int.class)
        public static final String EXTRA_POSITIVE_ACTION = ID + ".POSITIVE_ACTION";

        /**
         * Dismisses this dialog and sets up a new native ad.
         */
        public static final int ACTION_NOTHING = 0;

        /**
         * App will finish its current activity and pause the radio player.
         */
        public static final int ACTION_EXIT = 1;

        /**
         * App will finish its current activity.
         */
        public static final int ACTION_CLOSE = 2;

        /**
         * Holds the borrowed ad view; cleared on any button click and in onDestroy, so the view
         * can be attached to the next dialog.
         */
        private ViewGroup bodyView;
        private TextView textMessage;
        private TextView textNegative;
        private TextView textNeutral;
        private TextView textPositive;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // STYLE_NO_TITLE removes the dialog's title area.
            setCancellable(false);
            setIcon(R.mipmap.ic_launcher);
            setStyle(STYLE_NO_TITLE, 0);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ViewGroup rootView = null;

            // Inflates only when not shown as a dialog or when isUsedForAlertDialog accepts the
            // inflater; otherwise returns null and the view fields stay null.
            if (!getShowsDialog() || isUsedForAlertDialog(inflater)) {
                rootView = (ViewGroup) inflater.inflate(R.layout.activity__main__fragment__native_ad, container, false);
                bodyView = Views.findById(rootView, R.id.body);
                textMessage = Views.findById(rootView, R.id.text__message);
                textNegative = Views.findById(rootView, R.id.text__negative);
                textNeutral = Views.findById(rootView, R.id.text__neutral);
                textPositive = Views.findById(rootView, R.id.text__positive);
            }

            return rootView;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // The cast fails unless the host is a BaseAdsActivity.
            final BaseAdsActivity activity = (BaseAdsActivity) getActivity();

            final View nativeAdView;
            // If the ad is not ready, for example after the activity recreated the dialog, an
            // empty TextView keeps the body valid.
            if (activity.nativeAdViewForNativeAdFragment != null
                    && activity.nativeAdViewForNativeAdFragment.isLoaded()
                    && activity.nativeAdViewForNativeAdFragment.getView() != null) {
                activity.nativeAdViewForNativeAdFragment.fillAdContent();
                nativeAdView = activity.nativeAdViewForNativeAdFragment.getView();
            } else {
                nativeAdView = new TextView(getContext());
            }

            // The ad view may still sit in an earlier dialog's body; addView throws if a child
            // already has a parent, so that parent is emptied first.
            final ViewParent nativeAdParentView = nativeAdView.getParent();
            if (nativeAdParentView instanceof ViewGroup)
                ((ViewGroup) nativeAdParentView).removeAllViews();

            bodyView.addView(nativeAdView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            // Integer values are resource ids resolved with getString; CharSequence values are
            // used as they are. A missing key hides the message.
            if (getArguments().containsKey(EXTRA_MESSAGE)) {
                Object message = getArguments().get(EXTRA_MESSAGE);
                if (message instanceof Integer) message = getString((int) message);
                textMessage.setText((CharSequence) message);
                textMessage.setVisibility(View.VISIBLE);
            } else textMessage.setVisibility(View.GONE);

            final View cmdNegative = view.findViewById(R.id.cmd__negative);
            final View cmdNeutral = view.findViewById(R.id.cmd__neutral);
            final View cmdPositive = view.findViewById(R.id.cmd__positive);

            // Each missing text key hides the whole button, not just its label.
            if (getArguments().containsKey(EXTRA_NEGATIVE_TEXT)) {
                Object text = getArguments().get(EXTRA_NEGATIVE_TEXT);
                if (text instanceof Integer) text = getString((int) text);
                textNegative.setText((CharSequence) text);
                cmdNegative.setVisibility(View.VISIBLE);
            } else cmdNegative.setVisibility(View.GONE);

            if (getArguments().containsKey(EXTRA_NEUTRAL_TEXT)) {
                Object text = getArguments().get(EXTRA_NEUTRAL_TEXT);
                if (text instanceof Integer) text = getString((int) text);
                textNeutral.setText((CharSequence) text);
                cmdNeutral.setVisibility(View.VISIBLE);
            } else cmdNeutral.setVisibility(View.GONE);

            if (getArguments().containsKey(EXTRA_POSITIVE_TEXT)) {
                Object text = getArguments().get(EXTRA_POSITIVE_TEXT);
                if (text instanceof Integer) text = getString((int) text);
                textPositive.setText((CharSequence) text);
                cmdPositive.setVisibility(View.VISIBLE);
            } else cmdPositive.setVisibility(View.GONE);

            // One listener serves all three buttons; it picks the action from the clicked view's
            // id.
            for (View v : new View[]{cmdNegative, cmdNeutral, cmdPositive})
                v.setOnClickListener(commandViewsOnClickListener);
        }

        @Override
        public void onDestroy() {
            // Detaches the borrowed ad view so it is free for the activity's next dialog.
            if (bodyView != null) bodyView.removeAllViews();
            super.onDestroy();
        }

        private final View.OnClickListener commandViewsOnClickListener = new View.OnClickListener() {
            @Override
            @SuppressWarnings("ConstantConditions")
            public void onClick(View view) {
                int action;
                switch (view.getId()) {
                    case R.id.cmd__negative: {
                        // A button without an action argument falls back to ACTION_NOTHING.
                        action = getArguments().getInt(EXTRA_NEGATIVE_ACTION, ACTION_NOTHING);
                        break;
                    }
                    case R.id.cmd__neutral: {
                        action = getArguments().getInt(EXTRA_NEUTRAL_ACTION, ACTION_NOTHING);
                        break;
                    }
                    case R.id.cmd__positive: {
                        action = getArguments().getInt(EXTRA_POSITIVE_ACTION, ACTION_NOTHING);
                        break;
                    }
                    default: {
                        action = ACTION_NOTHING;
                        break;
                    }
                }

                // Frees the ad view before the dialog goes away, so the next dialog can attach it.
                bodyView.removeAllViews();

                switch (action) {
                    case ACTION_CLOSE: {
                        finishActivity();
                        break;
                    }
                    case ACTION_EXIT: {
                        finishActivity();
                        // After finishing, a pause intent goes to the radio player service.
                        RadioChannelPlayerService.IntentBuilder.newPauser(getContext()).start();

                        break;
                    }
                    case ACTION_NOTHING:
                    default: {
                        dismiss();
                        // Loads a fresh native ad for the next prompt; setup destroys the one just
                        // shown.
                        getActivity().runOnUiThread(() -> ((BaseAdsActivity) getActivity()).checkToSetupNativeAdFragment());
                        break;
                    }
                }
            }
        };
    }
}
