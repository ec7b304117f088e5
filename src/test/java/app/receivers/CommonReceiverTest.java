/*
 * Sends system broadcasts to the app and checks what CommonReceiver sets in motion: a boot leaves
 * four alarms, the app's own package replacement updates the channels and podcasts, and the end of
 * a phone call resumes the last play. Each broadcast is followed by an idle, then by running the
 * jobs and started services it queued, so the assertions see finished work. Alarms are read back
 * from Robolectric's alarm manager and keyed by the short name of the action they would start,
 * which lets a test fire one and follow it through its service.
 */
package app.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;

import app.JobTest;
import app.SystemHelper;
import app.providers.RadioChannelsProvider;
import app.services.PodcastUpdaterService;
import app.services.RadioChannelsUpdaterService;
import app.utils.AppSettings;
import app.utils.DateTime;

import java.util.Calendar;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The broadcasts that the manifest routes to CommonReceiver, as the system sends them.
 */
@RunWith(RobolectricTestRunner.class)
public class CommonReceiverTest extends JobTest {

    /**
     * The stream of channel 101 that the phone call test expects to play again.
     */
    private static final String STREAM = "http://localhost/streams/101.mp3";

    @Test
    public void bootSchedulesTheUpdateWhoseAlarmRunsTheUpdaterTheReminderAndTheRadioAlarms() throws Exception {
        startStandIn();
        final long lastUse = System.currentTimeMillis();
        // The reminder alarm is timed from this value, so it is checked against it below.
        AppSettings.setUserLastAppUse(app, lastUse);
        // A schedule row for channel 101 at time of day zero gives the boot a radio schedule to
        // set alarms for.
        insert(RadioChannelsProvider.Schedules.class, "channel_id", 101, "time_in_day", 0);
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        SystemHelper.runJobs();
        SystemHelper.runStartedServices();

        final Calendar fiveAm = DateTime.beginOfToday();
        fiveAm.set(Calendar.HOUR_OF_DAY, 5);
        // The update is due at 5 AM, moved to the next day once 5 AM today has passed; at 14:00 it
        // falls on tomorrow's 5 AM, at 03:00 on today's.
        final long update = fiveAm.getTimeInMillis() + (fiveAm.getTimeInMillis() <= System.currentTimeMillis()
                ? DateUtils.DAY_IN_MILLIS : 0);
        // The start of tomorrow, where both radio schedule alarms are set with no repeat interval.
        final long midnight = DateTime.beginOfToday().getTimeInMillis() + DateUtils.DAY_IN_MILLIS;
        final Map<String, ShadowAlarmManager.ScheduledAlarm> alarms = alarms();
        // The TreeMap keeps the names sorted, so this string fixes both which alarms exist and
        // that there are exactly four.
        assertEquals("[REMIND_USER_TO_USE_APP, RUN_RADIO_SCHEDULE, UPDATE_ALARMS_FOR_RADIO_SCHEDULES, UPDATE_RADIO_CHANNELS]",
                alarms.keySet().toString());
        // The channel update repeats every two days, 172,800,000 ms.
        assertEquals(update + " every " + 2 * DateUtils.DAY_IN_MILLIS, when(alarms.get("UPDATE_RADIO_CHANNELS")));
        assertEquals((lastUse + 30 * DateUtils.DAY_IN_MILLIS) + " every " + 30 * DateUtils.DAY_IN_MILLIS,
                when(alarms.get("REMIND_USER_TO_USE_APP")));
        assertEquals(midnight + " every 0", when(alarms.get("RUN_RADIO_SCHEDULE")));
        assertEquals(midnight + " every 0", when(alarms.get("UPDATE_ALARMS_FOR_RADIO_SCHEDULES")));

        // Fires the update alarm's pending intent by hand, then runs what it queues until the
        // updater service stops.
        SystemHelper.send(alarms.get("UPDATE_RADIO_CHANNELS").operation);
        SystemHelper.runJobs();
        runUntilStopped(RadioChannelsUpdaterService.class);
        assertEquals("[1 Dhaka, 2 Chattogram, 3 Sylhet, 4 Rajshahi]",
                rows("SELECT _id, display_name FROM regions WHERE _id > 0 ORDER BY _id"));
    }

    @Test
    public void theAppsOwnPackageReplacedUpdatesTheChannelsAndThePodcasts() throws Exception {
        startStandIn();
        // To the receiver itself: Robolectric's filters of the manifest's receivers leave out their data.
        broadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.example.other"))
                .setClass(app, CommonReceiver.class));
        // A replacement of another package starts no job.
        assertEquals(0, SystemHelper.runJobs());

        broadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.internetradio.Bangladesh"))
                .setClass(app, CommonReceiver.class));
        SystemHelper.runJobs();
        // Both updaters must stop before their rows are read, or the queries could see a partial
        // update.
        runUntilStopped(RadioChannelsUpdaterService.class, PodcastUpdaterService.class);
        assertEquals("[101, 102, 201, 301]", rows("SELECT channel_id FROM radio_channels ORDER BY channel_id"));
        assertEquals("[Morning Talk, Music Hour]", rows("SELECT title FROM podcasts ORDER BY title"));
    }

    @Test
    public void theEndOfAPhoneCallResumesTheLastPlay() {
        SystemHelper.makeStreamsPlayable();
        // last_played marks this channel as the last play to resume.
        insert(RadioChannelsProvider.RadioChannels.class, "channel_id", 101, "display_name", "Dhaka FM", "last_played", 1);
        insert(RadioChannelsProvider.ChannelUrls.class, "channel_id", 101, "url", STREAM, "item_order", 0);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        final TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        // A ringing phone schedules nothing.
        assertEquals("{}", alarms().toString());

        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        // Going idle leaves exactly one alarm due within the next second; firing it queues the job
        // that resumes the play.
        assertEquals(1, SystemHelper.fireAlarmsDueBy(System.currentTimeMillis() + DateUtils.SECOND_IN_MILLIS));
        SystemHelper.runJobs();
        assertTrue(SystemHelper.waitFor(() -> playing(STREAM), TIMEOUT));
        // Ends the resumed play so the test leaves no playback behind.
        stopPlaying();
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Idles after each broadcast so that its receivers have run before the caller checks the
        // outcome.
        SystemHelper.idle();
    }

    private ShadowAlarmManager alarmManager() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * @return the scheduled alarms by the last part of the action that each starts.
     */
    private Map<String, ShadowAlarmManager.ScheduledAlarm> alarms() {
        final Map<String, ShadowAlarmManager.ScheduledAlarm> result = new TreeMap<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarmManager().getScheduledAlarms()) {
            // The saved intent is the one the alarm's pending intent would send.
            final Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // CommandReceiver starts the service that it holds.
            final Intent service = intent.getParcelableExtra("3f41afaa-eab3189e-c0ff4bcc-06302bd7.CommandReceiver.SERVICE");
            // The greedy pattern drops everything up to the last dot, so
            // "x.y.UPDATE_RADIO_CHANNELS" keys as "UPDATE_RADIO_CHANNELS"; two alarms with the
            // same name keep only the later one.
            result.put((service != null ? service : intent).getAction().replaceAll(".*\\.", ""), alarm);
        }
        return result;
    }

    private static String when(ShadowAlarmManager.ScheduledAlarm alarm) {
        // Renders trigger and interval as "trigger every interval", with an interval of 0 for a
        // one-shot alarm.
        return alarm.getTriggerAtMs() + " every " + alarm.getIntervalMs();
    }

}
