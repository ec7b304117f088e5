package app.activities;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import app.R;
import app.ads.Ads;
import app.providers.RadioChannelsProvider;
import app.services.JobService;
import app.services.MonitorService;
import app.services.RadioChannelsUpdaterService;
import app.utils.AppSettings;
import app.utils.FirebaseAnalytics;

import java.io.File;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Splash screen.
 */
public final class SplashActivity extends BaseAdsActivity {

    /**
     * Identifier used in log messages.
     */
    private static final String ID = "cd44b6a8-7c334ee6-cf2be3f6-3392e2f4.SplashActivity";

    /**
     * Handler for polling the interstitial ad loading.
     */
    private final AtomicReference<Handler> handler = new AtomicReference<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        /* Start a job to update alarms from radio schedules. */
        JobService.IntentBuilder.newAlarmsUpdaterForRadioSchedules(this).start();

        /* Start the monitor service. */
        startService(new Intent(this, MonitorService.class));

        /* Checks to update local web service's embedded database. */
        checkToUpdateEmbeddedDb();

        /* If a web service country is set, sync channels from web service. */
        if (!TextUtils.isEmpty(AppSettings.getWebServiceCountryCode(getContext()))) {
            // On the first start (count 0), all regions are fetched at once and the last-update
            // time is ignored; later starts only fill empty regions.
            final int appStartCount = AppSettings.getAppStartCount(this);
            RadioChannelsUpdaterService.IntentBuilder.newAllRegionsUpdater(this)
                    .setUpdateOnlyIfEmpty(true)
                    .setUpdateAllRegionsAtOnce(appStartCount == 0)
                    .setIgnoreLastUpdate(appStartCount == 0)
                    .start();

            /* Always refresh region -99 from server. */
            RadioChannelsUpdaterService.IntentBuilder.newRegionUpdater(getContext(), RadioChannelsProvider.Regions.REGION_ID_OF_MOST_LISTENED)
                    .setAlwaysUpdateFromServer(true)
                    .start();
        }

        /* Show our splash screen layout. */
        assignIntentBuilder()
                .setUseToolbarAsActionBar(false)
                .setLayoutId(R.layout.activity__splash);

        // The layout and toolbar settings above must be assigned before this call, since the base
        // class reads them while creating the activity.
        super.onCreate(savedInstanceState);

        /* Show interstitial ads. */
        if (Ads.isSupported(this) && getResources().getBoolean(R.bool.activity__splash__show_interstitial_ads)) {
            final long startTime = System.currentTimeMillis();

            final AtomicReference<Runnable> task = new AtomicReference<>();
            // The task reposts itself through the AtomicReference, because a lambda cannot refer
            // to itself while it is being defined.
            task.set(() -> {
                if (!isFinishing()) {
                    // Once the configured maximum loading time has passed, the splash stops
                    // waiting for the ad and moves on to the main activity.
                    if (System.currentTimeMillis() - startTime >=
                            getResources().getInteger(R.integer.activity__splash__interstitial_ads__max_loading_time)) {
                        if (AppSettings.getAppStartCount(getContext()) == 0) AppSettings.incrementUserChannelPlayedCount(getContext());
                        startMainActivityAndFinish();
                        return;
                    }

                    // The load state is polled every 250 ms. Polling stops once the activity is
                    // finishing or the handler has been cleared by destroyHandler().
                    if (isInterstitialAdLoaded()) {
                        if (!showInterstitialAd()) /* Something went wrong, maybe. Just end it. */
                            startMainActivityAndFinish();
                    } else {
                        Handler h = handler.get();
                        // A null handler here means destroyHandler() already ran, so no new
                        // callback is queued after back press or destroy.
                        if (!isFinishing() && h != null) h.postDelayed(task.get(), 250);
                    }
                }
            });

            handler.set(new Handler());
            handler.get().postDelayed(task.get(), 250);
        } else
            startMainActivityAndFinish();
    }

    @Override
    public void onBackPressed() {
        destroyHandler();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        destroyHandler();
        super.onDestroy();
    }

    @Override
    protected void onInterstitialAdClosed() {
        super.onInterstitialAdClosed();
        startMainActivityAndFinish();
    }

    private void destroyHandler() {
        // getAndSet clears the reference atomically, so a second call from onBackPressed()
        // followed by onDestroy() finds null and does nothing.
        final Handler h = handler.getAndSet(null);
        if (h != null) h.removeCallbacksAndMessages(null);
    }

    private void startMainActivityAndFinish() {
        recordAppStart();
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /**
     * Counts this start of the app and keeps its time (for the reminder to use the app), then starts
     * what follows each start: the ad settings update and the analytics events of the app's use.
     */
    private void recordAppStart() {
        final long now = System.currentTimeMillis();
        final int appStartCount = AppSettings.incrementAppStartCount(this);
        AppSettings.setUserLastAppUse(this, now);
        JobService.IntentBuilder.newAppUseReminderUpdater(this).start();
        JobService.IntentBuilder.newAdSettingsUpdater(this).start();

        if (appStartCount == 3)
            JobService.IntentBuilder.newAnalyticsEventSender(this, FirebaseAnalytics.Event.USER_OPENS_APP_AT_3RD_TIME).start();
        // The job sends each "kept the app" event once only.
        try {
            final long keptFor = now - getPackageManager().getPackageInfo(getPackageName(), 0).firstInstallTime;
            if (keptFor >= 3 * DateUtils.DAY_IN_MILLIS)
                JobService.IntentBuilder.newAnalyticsEventSender(this, FirebaseAnalytics.Event.USER_KEPT_APP_FOR_3PLUS_DAYS).start();
            if (keptFor >= 7 * DateUtils.DAY_IN_MILLIS)
                JobService.IntentBuilder.newAnalyticsEventSender(this, FirebaseAnalytics.Event.USER_KEPT_APP_FOR_7PLUS_DAYS).start();
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("RUY_28F9AB10_44", e.getMessage(), e);
        }
    }

    private void checkToUpdateEmbeddedDb() {
        if (!getResources().getBoolean(R.bool.radio_web_service__use_embedded_databases_if_available))
            return;

        final File dbFile = getDatabasePath("radio-channels.sqlite");
        final boolean dbFileIsFile = dbFile.isFile();
        Log.d("RUY_28F9AB10_44", new StringBuilder()
                .append(ID).append(" -> ")
                .append(dbFile).append(": ")
                .append("length=").append(dbFileIsFile ? dbFile.length() : -1).append(' ')
                .append("lastModified=").append(dbFileIsFile ? new Date(dbFile.lastModified()).toString() : "N/A")
                .toString());

        /* If db file exists, compare its last modified time with this app's last update time, with a
         * buffer of 3 minutes, and skip the update when the db file is newer. */
        if (dbFileIsFile && dbFile.length() > 0) {
            final PackageManager pm = getPackageManager();
            if (pm == null) return;

            try {
                final PackageInfo pi = pm.getPackageInfo("com.internetradio.Bangladesh", 0);
                // The 3-minute buffer is there because the db file is often written shortly after
                // install or update. With lastUpdateTime = T, a file modified at T + 4 min is
                // skipped, while one modified at T + 2 min is still refreshed.
                if (pi.lastUpdateTime < dbFile.lastModified() - 3 * DateUtils.MINUTE_IN_MILLIS) return;
            } catch (Throwable t) {
                Log.e("RUY_28F9AB10_44", t.getMessage(), t);
                return;
            }
        }

        // This is reached when the db file is absent, empty, or older than the app update plus the
        // buffer.
        RadioChannelsUpdaterService.IntentBuilder.newAllRegionsUpdater(this).setIgnoreLastUpdate(true).start();
    }
}
