package app.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import app.JobTest;
import app.R;
import app.SystemHelper;
import app.utils.AppSettings;
import app.utils.FirebaseAnalytics;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * JobService's actions as each start of the app asks for them.
 */
@RunWith(RobolectricTestRunner.class)
public class JobServiceTest extends JobTest {

    @Test
    public void remindsTheUserToUseTheAppThirtyDaysAfterTheLastUseThenEveryThirtyDays() {
        // The alarm is timed from this value.
        final long lastUse = System.currentTimeMillis();
        AppSettings.setUserLastAppUse(app, lastUse);
        JobService.IntentBuilder.newAppUseReminderUpdater(app).start();
        SystemHelper.runJobs();

        final ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .peekNextScheduledAlarm();
        // Thirty days is 2,592,000,000 ms, so a last use at time t triggers at t + 2,592,000,000
        // and repeats at that interval.
        assertEquals(lastUse + 30 * DateUtils.DAY_IN_MILLIS, alarm.getTriggerAtMs());
        assertEquals(30 * DateUtils.DAY_IN_MILLIS, alarm.getIntervalMs());
        // Exactly one alarm is due by its own trigger time, and firing it posts the reminder.
        assertEquals(1, SystemHelper.fireAlarmsDueBy(alarm.getTriggerAtMs()));
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is tagged with the name of JobService's nested AppUseReminder class and
        // id 0.
        final Notification reminder = shadowOf(notifications).getNotification(JobService.class.getName() + "$AppUseReminder", 0);
        assertEquals(app.getString(R.string.ps__remind_user_to_use_app, app.getString(R.string.app_name)),
                reminder.extras.getString(Notification.EXTRA_TEXT));
        // in a channel that shows it
        assertEquals(NotificationManager.IMPORTANCE_HIGH, notifications.getNotificationChannel(reminder.getChannelId()).getImportance());
    }

    @Test
    public void updatesTheAdSettingsFromTheWebService() throws Exception {
        startStandIn();
        // Turned off first, so a true value afterwards can only come from the update.
        AppSettings.Ads.setPopupNativeEnabled(app, false);
        JobService.IntentBuilder.newAdSettingsUpdater(app).start();
        SystemHelper.runJobs();

        assertTrue(AppSettings.Ads.isPopupNativeEnabled(app));
        assertTrue(AppSettings.Ads.areNoAdsRewardedVideosEnabled(app));
        assertEquals(24 * DateUtils.HOUR_IN_MILLIS, AppSettings.Ads.getNoAdsRewardedVideosRewardedPeriod(app));
        // The second provider chosen for the country (bd) over the general one
        final Map<String, ?> settings = PreferenceManager.getDefaultSharedPreferences(app).getAll();
        // Checks stored values rather than a key, so the chosen provider is found under whatever
        // key holds it.
        assertTrue(settings.containsValue("start_app") && !settings.containsValue("facebook_an"));
    }

    @Test
    public void sendsTheEventsOfKeepingTheAppOnceEach() {
        // Each event is asked for twice, four starts in all, before any job runs.
        for (FirebaseAnalytics.Event event : new FirebaseAnalytics.Event[]{FirebaseAnalytics.Event.USER_KEPT_APP_FOR_3PLUS_DAYS,
                FirebaseAnalytics.Event.USER_KEPT_APP_FOR_7PLUS_DAYS, FirebaseAnalytics.Event.USER_KEPT_APP_FOR_3PLUS_DAYS,
                FirebaseAnalytics.Event.USER_KEPT_APP_FOR_7PLUS_DAYS})
            JobService.IntentBuilder.newAnalyticsEventSender(app, event).start();
        SystemHelper.runJobs();

        // One log line for each event shows the repeats were dropped.
        assertEquals(1, logs("sending event: bd_user_kept_app_for_3plus_days"));
        assertEquals(1, logs("sending event: bd_user_kept_app_for_7plus_days"));
    }

}
