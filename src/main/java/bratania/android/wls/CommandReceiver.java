/*
 * Schedules work through AlarmManager and runs it when the alarm fires. scheduleCommand and
 * scheduleForegroundService wrap a PendingIntent command or a service Intent in a broadcast back
 * to this receiver, and onReceive unpacks it. Before running the work, onReceive asks
 * WakeLockService for a partial wake lock, but only if the app holds WAKE_LOCK and the stored
 * wakeup time is above zero. Commands go through JobDispatcherService on Oreo and above and are
 * sent directly below it, while services are started as foreground services on Oreo and above.
 * Each alarm is keyed by a URI built from its action and the caller's id.
 */
package bratania.android.wls;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Param;

/**
 * Receives commands.
 *
 */
public class CommandReceiver extends BroadcastReceiver {

    private static final String ID = "3f41afaa-eab3189e-c0ff4bcc-06302bd7.CommandReceiver";

    /**
     * These two actions choose the branch in onReceive, and each is also appended to the URI path,
     * so a command alarm and a service alarm with the same id stay separate.
     */
    private static final String ACTION_RUN_COMMAND = ID + ".RUN_COMMAND";
    private static final String ACTION_RUN_FOREGROUND_SERVICE = ID + ".RUN_FOREGROUND_SERVICE";
    @Param(type = Param.Type.INPUT,
            required = true,
            dataTypes = PendingIntent.class)
    private static final String EXTRA_COMMAND = ID + ".COMMAND";
    @Param(type = Param.Type.INPUT,
            required = true,
            dataTypes = Intent.class)
    private static final String EXTRA_SERVICE = ID + ".SERVICE";
    @Param(type = Param.Type.INPUT,
            dataTypes = long.class)
    private static final String EXTRA_WAKEUP_TIME = ID + ".WAKEUP_TIME";

    /**
     * Base data URI for every broadcast built here. Intent data takes part in PendingIntent
     * matching while extras do not, so putting the id into this URI is what keeps one alarm per id
     * even though every PendingIntent uses request code 0.
     */
    private static final Uri DUMMY_URI = new Uri.Builder()
            .authority("wake-lock-service.4c470c59-48c7-4d3b-b9a5-726baad3e29e")
            .appendPath(ID).build();

    @NonNull
    public static PendingIntent getPendingIntentForCommand(final @NonNull Context context, final @NonNull PendingIntent command,
                                                           final @NonNull Object id, final long wakeupTime) {
        // The id is stored as a query parameter keyed by EXTRA_COMMAND, and onReceive reads it
        // back, trimmed, as the wake-lock tag; an id of "sync" gives the tag "sync".
        Intent intent = new Intent(ACTION_RUN_COMMAND,
                DUMMY_URI.buildUpon().appendPath(ACTION_RUN_COMMAND).appendQueryParameter(EXTRA_COMMAND, id.toString()).build(),
                context, CommandReceiver.class)
                .putExtra(EXTRA_COMMAND, command)
                .putExtra(EXTRA_WAKEUP_TIME, wakeupTime);
        // FLAG_UPDATE_CURRENT reuses an existing PendingIntent for the same action and id and
        // replaces its command and wakeup-time extras instead of creating a second one.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void scheduleCommand(final @NonNull Context context, final @NonNull PendingIntent command,
                                       final @NonNull Object id, final long triggerAtMillis, final long wakeupTime) {
        // A wakeupTime of zero or more wakes the device when the alarm fires, and a negative value
        // lets the alarm wait until the device is awake. onReceive only takes a lock for values
        // above zero, so 0 wakes the device without holding a lock.
        final int triggerType = wakeupTime >= 0
                ? AlarmManager.RTC_WAKEUP
                : AlarmManager.RTC;
        final PendingIntent pendingIntent = getPendingIntentForCommand(context, command, id, wakeupTime);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // From KitKat on, set() may be delayed and batched by the system, so setExact is used to
        // fire at triggerAtMillis.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(triggerType, triggerAtMillis, pendingIntent);
        } else {
            alarmManager.set(triggerType, triggerAtMillis, pendingIntent);
        }
    }

    public static void scheduleForegroundService(final Context context, final Intent service, final String id,
                                                 final long triggerAtMillis, final long wakeupTime) {
        final int triggerType = wakeupTime >= 0
                ? AlarmManager.RTC_WAKEUP
                : AlarmManager.RTC;
        // Here the id is a plain path segment rather than a query parameter, and onReceive reads
        // it back with getLastPathSegment.
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(ACTION_RUN_FOREGROUND_SERVICE,
                        DUMMY_URI.buildUpon().appendPath(ACTION_RUN_FOREGROUND_SERVICE).appendPath(id).build(),
                        context, CommandReceiver.class)
                        .putExtra(EXTRA_SERVICE, service)
                        .putExtra(EXTRA_WAKEUP_TIME, wakeupTime),
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(triggerType, triggerAtMillis, pendingIntent);
        } else {
            alarmManager.set(triggerType, triggerAtMillis, pendingIntent);
        }
    }

    public static void cancelScheduleForCommand(final @NonNull Context context, final @NonNull PendingIntent command,
                                                @NonNull Object id) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The wakeup time passed here plays no part in matching, because matching uses the action
        // and URI, so this finds the alarm scheduled for the same id whatever time it was given.
        alarmManager.cancel(getPendingIntentForCommand(context, command, id, 0));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            // Without WAKE_LOCK the work still runs, just with no lock taken.
            boolean weHaveWakeLockPermission = context.checkCallingOrSelfPermission(Manifest.permission.WAKE_LOCK) ==
                    PackageManager.PERMISSION_GRANTED;
            if (ACTION_RUN_COMMAND.equals(action)) {
                PendingIntent command = intent.getParcelableExtra(EXTRA_COMMAND);
                if (weHaveWakeLockPermission) {
                    final long wakeupTime = intent.getLongExtra(EXTRA_WAKEUP_TIME, 0);
                    // A missing extra defaults to 0 and takes no lock. With wakeupTime 5000, the
                    // code logs and passes 5000 to acquirePartialWakeLock with the id as the tag.
                    if (wakeupTime > 0) {
                        final String tag = intent.getData().getQueryParameter(EXTRA_COMMAND).trim();
                        Log.i("WLS::AA65E7A2::12.16.0", ID + "#onReceive() >> acquiring partial wake lock in " + wakeupTime + "ms, for " + tag);
                        WakeLockService.acquirePartialWakeLock(context, tag, wakeupTime);
                    }
                }
                // On Oreo and above the command is queued as a job in JobDispatcherService instead
                // of being sent from the receiver.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    JobDispatcherService.dispatchJob(context, command);
                } else {
                    command.send();
                }
            } else if (ACTION_RUN_FOREGROUND_SERVICE.equals(action)) {
                final Intent service = intent.getParcelableExtra(EXTRA_SERVICE);
                if (weHaveWakeLockPermission) {
                    final long wakeupTime = intent.getLongExtra(EXTRA_WAKEUP_TIME, 0);
                    if (wakeupTime > 0) {
                        final String tag = intent.getData().getLastPathSegment().trim();
                        Log.i("WLS::AA65E7A2::12.16.0", ID + "#onReceive() >> acquiring partial wake lock in " + wakeupTime + "ms, for " + tag);
                        WakeLockService.acquirePartialWakeLock(context, tag, wakeupTime);
                    }
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // The platform requires a service started this way to call startForeground
                    // soon after it starts.
                    context.startForegroundService(service);
                } else {
                    context.startService(service);
                }
            }
        } catch (Throwable t) {
            // Any throwable, such as a cancelled PendingIntent or a missing data URI, is logged
            // and dropped, so no exception leaves onReceive.
            Log.e("WLS::AA65E7A2::12.16.0", t.getMessage(), t);
        }
    }

}
