package app.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import app.App;
import app.services.JobService;
import app.services.PodcastUpdaterService;
import app.services.RadioChannelPlayerService;
import app.services.RadioChannelsUpdaterService;

import bratania.android.go.Go;
import bratania.android.underdogs.NonNull;
import bratania.android.wls.CommandReceiver;
import bratania.android.wls.JobDispatcherService;
import bratania.android.wls.WakeLockService;

import java.util.Calendar;
import java.util.UUID;

/** Handles boot, package-replaced, phone-state and internal update broadcasts in one place. */
public final class CommonReceiver extends BroadcastReceiver {

    private static final String CLASSNAME = CommonReceiver.class.getName();

    /** Internal action, fired by {@link AlarmManager}, to update radio channels. */
    private static final String INTERNAL_ACTION_UPDATE_RADIO_CHANNELS = CLASSNAME +
            ".INTERNAL.UPDATE_RADIO_CHANNELS";

    private final Go go = App.newGo("CommonReceiver");

    /** {@inheritDoc} */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Action may be null; every branch compares with the constant first, so a null action
        // matches nothing.
        final String action = intent.getAction();

        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            /* Schedule updating radio channels. */
            scheduleToUpdateRadioChannels(context);

            /* Run the app use reminder updater. */
            JobDispatcherService.dispatchJob(context, JobService.IntentBuilder.newAppUseReminderUpdater(context)
                    .buildPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT));

            /* Update alarms for radio schedules. */
            JobService.IntentBuilder.newAlarmsUpdaterForRadioSchedules(context).startForeground();

        } else if (INTERNAL_ACTION_UPDATE_RADIO_CHANNELS.equals(action)) {
            /* Hold a wake lock, then dispatch the updater. */
            WakeLockService.acquirePartialWakeLock(context, CLASSNAME, 10000L);
            // Unlike the package-replaced path, this update forces fetching from the server. The
            // 10 second wake lock keeps the device awake long enough for the dispatch after the
            // alarm broadcast returns.
            JobDispatcherService.dispatchJob(context, RadioChannelsUpdaterService.IntentBuilder
                    .newAllRegionsUpdater(context).setAlwaysUpdateFromServer(true)
                    .setUpdateOnAllAvailableNetworks(true).buildPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT));

        } else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
            // PACKAGE_REPLACED arrives for any replaced package; only the one whose
            // scheme-specific part of the data URI matches this name triggers the database
            // updates. A missing data URI compares as null and is ignored.
            if ("com.internetradio.Bangladesh"
                    .equals(intent.getData() != null ? intent.getData().getSchemeSpecificPart() : null)) {
                /* Update everything. */
                go.i("#onReceive() >> " + intent + " >> starting RadioChannelsUpdaterService & PodcastUpdaterService to update databases...");
                JobDispatcherService.dispatchJob(context, RadioChannelsUpdaterService.IntentBuilder.newAllRegionsUpdater(context)
                        .setUpdateOnAllAvailableNetworks(true).buildPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT));
                JobDispatcherService.dispatchJob(context, PodcastUpdaterService.IntentBuilder.newAllPodcastsUpdater(context)
                        .buildPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT));
            }

        } else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
            /* Resume last radio after a phone call finished. */
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Only the return to idle is acted on; ringing and off-hook states fall through with
            // nothing done.
            switch (tm.getCallState()) {
                case TelephonyManager.CALL_STATE_IDLE:
                    /* Resume shortly afterwards, via CommandReceiver. */
                    CommandReceiver.scheduleCommand(context, JobService.IntentBuilder.newPendingIntentRunner(context,
                            RadioChannelPlayerService.IntentBuilder.newLastPlayResumer(context)
                                    .buildPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT))
                            .buildPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT), UUID.randomUUID(),
                            System.currentTimeMillis() + 1000L, 3000L);
                    break;
            }
        } /* end if */
    }/* #onReceive() */

    /**
     * Uses {@link AlarmManager} to schedule updating radio channels database.
     *
     * @param context
     *         the context for everything.
     */
    public static void scheduleToUpdateRadioChannels(final @NonNull Context context) {
        // The next 5:00 AM in the device's default time zone: zero the smaller fields, set the
        // hour, then roll a day forward if that moment is now or already past. At 06:30 the first
        // run is tomorrow 05:00; at 04:10 it is today 05:00.
        final Calendar scheduleTime = Calendar.getInstance();
        for (final int field : new int[]{Calendar.MILLISECOND, Calendar.SECOND, Calendar.MINUTE})
            scheduleTime.set(field, 0);
        scheduleTime.set(Calendar.HOUR_OF_DAY, 5);// 5:00 AM
        if (scheduleTime.getTimeInMillis() <= System.currentTimeMillis())
            scheduleTime.add(Calendar.MILLISECOND, 86400000);
        /* The PendingIntent to run radio channels updater. */
        final PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent(context, CommonReceiver.class)
                .setAction(INTERNAL_ACTION_UPDATE_RADIO_CHANNELS), PendingIntent.FLAG_CANCEL_CURRENT);
        final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Wall-clock time that wakes the device. The repeat is two days, so
        // after the first 5:00 AM run the update fires every other day. FLAG_CANCEL_CURRENT on the
        // broadcast replaces any earlier alarm, so calling this again on each boot does not stack
        // schedules.
        am.setRepeating(AlarmManager.RTC_WAKEUP, scheduleTime.getTimeInMillis(), 2 * AlarmManager.INTERVAL_DAY, pi);
    }/* #scheduleToUpdateRadioChannels() */

}/* class CommonReceiver */
