/*
 * Robolectric tests that build SplashActivity and check what its creation starts: a pending
 * JobService job, the monitor service and two channel-updater intents, which startedServices
 * drains into comparable strings. Once the main looper is advanced, the interstitial dialog shows,
 * and only its dismissal starts MainActivity and finishes the splash. With both ad sources in
 * AdStandIns.NO_FILL, no dialog shows and the splash moves on after its maximum loading time
 * instead. Counters in AppSettings, set before the build, decide which analytics events are
 * logged. tearDown empties the shared no-fill set after every test.
 */
package app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;
import android.text.format.DateUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.JobTest;
import app.R;
import app.Screen;
import app.SystemHelper;
import app.services.JobService;
import app.services.MonitorService;
import app.services.RadioChannelsUpdaterService;
import app.utils.AppSettings;
import stand_ins.AdStandIns;

/**
 * The launcher: what the splash starts, and how it hands over to the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private final Application app = SystemHelper.app();

    @After
    public void tearDown() {
        // NO_FILL is static, so entries a test adds would otherwise stay in place for the tests
        // that follow.
        AdStandIns.NO_FILL.clear();
    }

    @Test
    public void theSplashStartsTheAppsWorkShowsItsInterstitialAdThenTheMainScreen() {
        // Four interstitial ads were seen before this one.
        for (int i = 0; i < 4; i++) AppSettings.Ads.incrementInterstitialShownCount(app);
        // The count is raised before the build, so the ad shown after it is the fifth, which the
        // event checked below expects.
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        // The update of the radio alarms (a job), the monitor service and the channel sync
        assertEquals(JobService.class.getName(), app.getSystemService(JobScheduler.class).getAllPendingJobs().get(0)
                .getService().getClassName());
        // startedServices empties the shadow's queue, so its result is kept here; a second call
        // would return an empty list.
        final List<String> started = startedServices();
        final String updater = RadioChannelsUpdaterService.class.getName();
        // containsAll ignores order and any extra services. The strings follow startedServices'
        // format: the all-regions intent has no region extra, giving 0, and both flags, giving " 0
        // if empty all at once", while the single-region intent has region -99 and no flags.
        assertTrue(started.toString(), started.containsAll(Arrays.asList(MonitorService.class.getName() + " null 0",
                updater + " " + RadioChannelsUpdaterService.ACTION_UPDATE_ALL_REGIONS + " 0 if empty all at once",
                updater + " " + RadioChannelsUpdaterService.ACTION_UPDATE_REGION + " -99")));

        // 250 ms of looper time lets the interstitial load and show; the dialog's texts tell which
        // ad source filled it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        final Dialog ad = ShadowDialog.getLatestDialog();
        assertEquals("[AdMob interstitial]", Screen.texts(ad.getWindow().getDecorView()).toString());
        // The fifth interstitial ad is an analytics event.
        assertEquals(1, JobTest.logs("sending event: bd_user_saw_fifth_interstitial_ad"));
        // peek leaves the queue untouched; no activity may start while the ad is on screen.
        assertNull(shadowOf(app).peekNextStartedActivity());

        // Dismissing the ad is what hands over to the main screen, so the pending work is run
        // before the started activity is checked.
        ad.dismiss();
        SystemHelper.idle();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void withoutAnAdTheSplashWaitsNoLongerThanItsSetting() throws InterruptedException {
        // With both sources refusing to fill, no dialog ever shows, and only the timeout can start
        // the main screen.
        AdStandIns.NO_FILL.add(AdStandIns.AD_MOB);
        AdStandIns.NO_FILL.add(AdStandIns.START_APP);
        // The limit is in milliseconds and comes from the resources, so the test follows whatever
        // value they hold.
        final int maxLoadingTime = app.getResources().getInteger(R.integer.activity__splash__interstitial_ads__max_loading_time);
        // Wall-clock times are taken on both sides of creation, because the splash's wait may
        // start anywhere between them.
        final long beforeCreated = System.currentTimeMillis();
        Robolectric.buildActivity(SplashActivity.class).setup();
        final long afterCreated = System.currentTimeMillis();

        // It polls the ad (on the looper's clock) until its setting's time has passed (on the wall clock).
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            // The short sleep moves the wall clock on, which idling the looper does not do.
            Thread.sleep(20);
            // Until 100 ms before the limit, counted from before creation, the main screen must
            // not have started; the margin absorbs timing jitter.
            if (System.currentTimeMillis() < beforeCreated + maxLoadingTime - 100)
                assertNull(shadowOf(app).peekNextStartedActivity());
        } while (shadowOf(app).peekNextStartedActivity() == null && System.currentTimeMillis() < afterCreated + maxLoadingTime + 1500);
        // The loop ends once an activity starts, or 1.5 s past the limit counted from after
        // creation, so a splash that never moves on fails here instead of hanging.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theThirdStartAndAWeekWithTheAppAreAnalyticsEvents() throws Exception {
        // Two starts are already counted, so this build is the third: 2 + 1 = 3, as asserted
        // below.
        AppSettings.incrementAppStartCount(app);
        AppSettings.incrementAppStartCount(app);
        // The install time goes eight days back, past both the 3-day and the 7-day marks whose
        // events are checked at the end.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime =
                System.currentTimeMillis() - 8 * DateUtils.DAY_IN_MILLIS;
        // Taken before the build, so the stored last-use time can be compared with it.
        final long start = System.currentTimeMillis();
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Only the first start syncs all regions at once.
        final String sync = RadioChannelsUpdaterService.class.getName() + " " + RadioChannelsUpdaterService.ACTION_UPDATE_ALL_REGIONS + " 0 if empty";
        // contains needs an exact match, so this check fails if the intent also carries the
        // all-at-once flag.
        assertTrue(startedServices().contains(sync));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        // The interstitial must be dismissed before the splash moves on, as in the first test.
        ShadowDialog.getLatestDialog().dismiss();
        SystemHelper.idle();

        assertEquals(3, AppSettings.getAppStartCount(app));
        assertTrue(AppSettings.getUserLastAppUse(app) >= start);
        // The events are counted only after the scheduled jobs have run; each one must appear
        // exactly once.
        SystemHelper.runJobs();
        for (String event : new String[]{"user_opens_app_at_3rd_time", "user_kept_app_for_3plus_days", "user_kept_app_for_7plus_days"})
            assertEquals(event, 1, JobTest.logs("sending event: bd_" + event));
    }

    /**
     * @return the services started, by class, action, region and whether they sync the regions if empty, all at once.
     */
    private List<String> startedServices() {
        final List<String> result = new ArrayList<>();
        // getNextStartedService removes each intent it returns, so the loop empties the queue and
        // stops on null. A missing region extra gives 0 and missing flags add nothing; e.g. the
        // monitor service, which has no action, gives "…MonitorService null 0".
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
            result.add(intent.getComponent().getClassName() + " " + intent.getAction()
                    + " " + intent.getLongExtra(RadioChannelsUpdaterService.EXTRA_REGION_ID, 0)
                    + (intent.getBooleanExtra(RadioChannelsUpdaterService.EXTRA_UPDATE_ONLY_IF_EMPTY, false) ? " if empty" : "")
                + (intent.getBooleanExtra(RadioChannelsUpdaterService.EXTRA_UPDATE_ALL_REGIONS_AT_ONCE, false) ? " all at once" : ""));
        return result;
    }

}
