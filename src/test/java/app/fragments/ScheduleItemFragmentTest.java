/*
 * Robolectric tests, built on JobTest's database and service helpers, that drive the schedule
 * editor hosted in DialogWhenLargeActivity. They follow a saved schedule through the schedules
 * table, AlarmManager, AlarmService and RadioChannelPlayerService. setUp makes the stream
 * playable, sets the alarm ringtone and inserts channel 101 with one URL, which every test uses.
 * newEditorOfTheChannel opens a new editor and feeds it channel 101 as a picker result. dialog and
 * result run the pending looper work before they return. States reached by background work are
 * polled with SystemHelper.waitFor up to TIMEOUT, and the ringing test stops the playback it
 * started.
 */
package app.fragments;

import static app.SystemHelper.runningService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import app.JobTest;
import app.R;
import app.SystemHelper;
import app.activities.AlarmActivity;
import app.activities.DialogWhenLargeActivity;
import app.providers.RadioChannelsProvider;
import app.services.AlarmService;
import app.services.JobService;
import app.services.RadioChannelPlayerService;
import app.utils.DateTime;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.services.CPOExecutor;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Radio alarms: a schedule saved in its editor rings at its time, then its channel plays.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleItemFragmentTest extends JobTest {

    /**
     * The channel's only URL; playing(STREAM) tells whether the channel itself is playing.
     */
    private static final String STREAM = "http://localhost/streams/101.mp3";
    /**
     * Set as the default alarm ringtone in setUp, so playing(RINGTONE) tells whether the alarm is
     * ringing.
     */
    private static final String RINGTONE = "content://media/internal/audio/media/5";
    /**
     * Returned as the picked backup music and expected back unchanged in the saved row.
     */
    private static final String BACKUP_MUSIC = "content://com.android.providers.media.documents/document/audio%3A7";

    /**
     * What the device has: the channel, its stream and the alarm's ringtone.
     */
    @Before
    public void setUp() {
        SystemHelper.makeStreamsPlayable();
        RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM, Uri.parse(RINGTONE));
        insert(RadioChannelsProvider.RadioChannels.class, "channel_id", 101, "display_name", "Dhaka FM");
        // Item order 0 makes this URL the channel's first and only one.
        insert(RadioChannelsProvider.ChannelUrls.class, "channel_id", 101, "url", STREAM, "item_order", 0);
    }

    @Test
    public void aSavedScheduleRingsAtItsTimeThenPlaysItsChannelAndRunsOnceIfItRepeatsOnNoDay() {
        final DialogWhenLargeActivity editor = newEditorOfTheChannel();
        final View view = editor.getSupportFragmentManager().getFragments().get(0).getView();
        final TimePicker timePicker = view.findViewById(R.id.fragment__schedule_item__time_picker);
        // 7:30 must be saved as 27000000 ms in time_in_day: 7 × 3600000 + 30 × 60000.
        timePicker.setHour(7);
        timePicker.setMinute(30);
        view.findViewById(R.id.fragment__schedule_item__view_group__days_in_week).performClick();
        AlertDialog dialog = dialog();
        // A new editor starts with every day selected, so clicking all seven items clears them and
        // leaves a schedule that repeats on no day.
        for (int day = 0; day < 7; day++) dialog.getListView().performItemClick(null, day, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        view.findViewById(R.id.fragment__schedule_item__view_group__backup_music).performClick();
        // The picker's result goes straight to the editor, so no real picker runs.
        result(editor, new Intent().setData(Uri.parse(BACKUP_MUSIC)));
        view.findViewById(R.id.fragment__schedule_item__view_group__stop_after).performClick();
        dialog = dialog();
        // Item 1 of the stop-after choices is saved as 300000 ms, five minutes, which the
        // stop-time check below subtracts.
        dialog.getListView().performItemClick(null, 1, 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SystemHelper.idle();
        assertEquals(app.getString(R.string.none), text(view, R.id.fragment__schedule_item__text__days_in_week));
        shadowOf(editor).clickMenuItem(R.id.action__save);
        // Saving finishes the editor; CPOExecutor is run until it stops before the table is read,
        // since the row is written through it.
        assertTrue(editor.isFinishing());

        runUntilStopped(CPOExecutor.class);
        // days_in_week 0 marks the one-time schedule, and it is saved enabled (1).
        assertEquals("[101 27000000 0 " + BACKUP_MUSIC + " 300000 1]",
                rows("SELECT channel_id, time_in_day, days_in_week, backup_media_uri, stop_after, enabled FROM schedules"));
        // The next new alarm's editor starts from its defaults: every day, no channel, nothing to save.
        ScheduleItemFragment.startActivityAsEditor(app);
        final DialogWhenLargeActivity newEditor = SystemHelper.startNextActivity();
        final View newView = newEditor.getSupportFragmentManager().getFragments().get(0).getView();
        assertEquals("Mon, Tue, Wed, Thu, Fri, Sat, Sun", text(newView, R.id.fragment__schedule_item__text__days_in_week));
        assertEquals("", text(newView, R.id.fragment__schedule_item__text__radio_channel));
        // Save stays disabled until a channel is picked.
        assertFalse(shadowOf(newEditor).getOptionsMenu().findItem(R.id.action__save).isEnabled());
        // peek leaves the alarm in place for fireAlarmsDueBy.
        final long alarmTime = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .peekNextScheduledAlarm().getTriggerAtMs();
        // The distance from today's start, taken modulo a day, gives 7:30 whether the alarm falls
        // today or tomorrow; e.g. tomorrow at 7:30 is 86400000 + 27000000 ms away, which leaves
        // 27000000.
        assertEquals(7 * DateUtils.HOUR_IN_MILLIS + 30 * DateUtils.MINUTE_IN_MILLIS,
                (alarmTime - DateTime.beginOfToday().getTimeInMillis()) % DateUtils.DAY_IN_MILLIS);

        // The earliest moment from which the player's stop time can have been computed.
        final long ringTime = System.currentTimeMillis();
        SystemHelper.fireAlarmsDueBy(alarmTime);
        assertTrue(SystemHelper.waitFor(() -> playing(RINGTONE), TIMEOUT));
        final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // While ringing, the music stream must be at its maximum volume.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("Dhaka FM", alarmNotification().extras.getString(Notification.EXTRA_TEXT));
        final AlarmActivity alarmActivity = SystemHelper.startNextActivity();
        assertEquals("Dhaka FM", text(alarmActivity.getWindow().getDecorView(), R.id.activity__alarm__text__message));
        // The one-time schedule is off.
        assertTrue(SystemHelper.waitFor(() -> rows("SELECT enabled FROM schedules").equals("[0]"), TIMEOUT));

        // Play stops the alarm service and hands over to the channel's player: the ringtone stops,
        // then the stream starts.
        alarmActivity.findViewById(R.id.activity__alarm__cmd__play).performClick();
        runUntilStopped(AlarmService.class);
        assertFalse(playing(RINGTONE));
        assertTrue(SystemHelper.waitFor(() -> playing(STREAM), TIMEOUT));
        // until the time that the schedule's stop after gives
        final long stopTime = ((Intent) alarmActivity.getIntent().getParcelableExtra(
                "e19577fb-92790b12-ebfe2acd-09b793bb.AlarmActivity.PLAYER_SERVICE_INTENT"))
                .getLongExtra(RadioChannelPlayerService.EXTRA_STOP_TIME, 0) - 5 * DateUtils.MINUTE_IN_MILLIS;
        // The player intent is kept as an extra of the alarm activity's intent. Its stop time
        // minus the five minutes chosen above must fall between the ring and now, so the stop time
        // was set at some moment in that window plus 300000 ms.
        assertTrue(stopTime >= ringTime && stopTime <= System.currentTimeMillis());
        // Playback is stopped so that the player does not outlast the test.
        stopPlaying();
    }

    /** Its time left as the editor shows it. */
    @Test
    public void aNewScheduleSavedAtTheTimeShownKeepsThatTime() {
        final DialogWhenLargeActivity editor = newEditorOfTheChannel();
        final TimePicker timePicker = editor.findViewById(R.id.fragment__schedule_item__time_picker);
        // The time the picker shows, e.g. 14:05, gives 14 × 3600000 + 5 × 60000 = 50700000 ms,
        // which the saved time_in_day must equal.
        final long shown = timePicker.getHour() * DateUtils.HOUR_IN_MILLIS + timePicker.getMinute() * DateUtils.MINUTE_IN_MILLIS;
        // The time is saved without being touched, so it is the editor's initial value that gets
        // stored.
        shadowOf(editor).clickMenuItem(R.id.action__save);

        runUntilStopped(CPOExecutor.class);
        assertEquals("[101 " + shown + "]", rows("SELECT channel_id, time_in_day FROM schedules"));
    }

    @Test
    public void aScheduleRingsOnlyOnItsDaysAndWhileItIsEnabled() {
        // Maps Calendar's day of week for today to the schedules' own day bit.
        final int today = RadioChannelsProvider.Schedules.getMapCalendarDaysToScheduleDays()
                .get(Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
        // The first schedule covers every day but today: WHOLE_WEEK with today's bit cleared.
        insert(RadioChannelsProvider.Schedules.class, "channel_id", 101, "time_in_day", 0,
                "days_in_week", RadioChannelsProvider.Schedules.WHOLE_WEEK & ~today);
        // The second schedule is disabled through enabled 0.
        insert(RadioChannelsProvider.Schedules.class, "channel_id", 101, "time_in_day", 0, "enabled", 0);
        // The alarms updater is started as a job and run, so alarms are scheduled from both rows.
        JobService.IntentBuilder.newAlarmsUpdaterForRadioSchedules(app).start();
        SystemHelper.runJobs();

        // the first schedule's alarm and the next update of the alarms
        assertEquals(2, SystemHelper.fireAlarmsDueBy(Long.MAX_VALUE));
        // Whatever the fired alarms started is run, and AlarmService must not be left running,
        // since today is not the first schedule's day and the second is off.
        SystemHelper.runStartedServices();
        assertNull(runningService(AlarmService.class));
    }

    /** With an alarm that rang a moment before it, unanswered. */
    @Test
    public void dismissingTheAlarmsNotificationStopsIt() {
        // Two alarms ring in turn; for each one the loop waits until the running service's
        // notification shows that alarm's title while the ringtone plays.
        for (String title : new String[]{"Dhaka FM", "Port City FM"}) {
            AlarmService.IntentBuilder.newAlarm(app).setTitle(title).setPlayerServiceIntent(
                    RadioChannelPlayerService.IntentBuilder.newChannelPlayer(app, 101).build()).startForeground();
            assertTrue(SystemHelper.waitFor(() -> playing(RINGTONE) && runningService(AlarmService.class) != null
                    && alarmNotification() != null && title.equals(alarmNotification().extras.getString(Notification.EXTRA_TEXT)), TIMEOUT));
        }

        // Sending the notification's delete intent, as dismissing the notification does, must stop
        // the service, the ringtone and the player.
        SystemHelper.send(alarmNotification().deleteIntent);
        runUntilStopped(AlarmService.class);
        assertFalse(playing(RINGTONE));
        assertFalse(playing(STREAM));
    }

    /**
     * @return the editor of a new schedule, its channel picked.
     */
    private DialogWhenLargeActivity newEditorOfTheChannel() {
        ScheduleItemFragment.startActivityAsEditor(app);
        final DialogWhenLargeActivity editor = SystemHelper.startNextActivity();
        final View view = editor.getSupportFragmentManager().getFragments().get(0).getView();
        view.findViewById(R.id.fragment__schedule_item__view_group__radio_channel).performClick();
        // The picker's result is channel 101's item URI; the editor shows the channel's name only
        // after reading it, so the name is polled for.
        result(editor, new Intent(null, SimpleContract.getContentItemUri(app, RadioChannelsProvider.class,
                RadioChannelsProvider.RadioChannels.class, 101)));
        assertTrue(SystemHelper.waitFor(() -> "Dhaka FM".equals(text(view, R.id.fragment__schedule_item__text__radio_channel)),
                TIMEOUT));
        return editor;
    }

    private static Notification alarmNotification() {
        // The notification that the running AlarmService last set in the foreground.
        return shadowOf(runningService(AlarmService.class)).getLastForegroundNotification();
    }

    private static AlertDialog dialog() {
        // Idles first, so that the dialog opened by the preceding click exists before it is
        // fetched.
        SystemHelper.idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Gives the editor the result of the activity that it started for one.
     */
    private static void result(Activity activity, Intent data) {
        // Takes the next activity started for a result, removing it from the shadow's queue, and
        // answers it with RESULT_OK and data; the idle afterwards lets the editor handle the
        // result.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, data);
        SystemHelper.idle();
    }

    private static String text(View root, int id) {
        // String.valueOf turns the CharSequence, spans included, into a plain string for
        // comparison.
        return String.valueOf(((TextView) root.findViewById(id)).getText());
    }

}
