/*
 * Runs background commands delivered as intents, where each action string picks one inner handler
 * that onHandleWork builds from the intent and runs to completion. Work arrives through
 * JobIntentService's queue (IntentBuilder.start enqueues it) or, on Android O and later, straight
 * from onStartCommand, which handles the intent before returning. The two radio-schedule handlers
 * share foregroundCount, so the service stays in the foreground until the last of several
 * overlapping handlers ends. The alarms updater arms one alarm per enabled schedule and re-arms
 * itself at the earliest of them; each alarm later runs RadioScheduleRunner, which starts playback
 * through the alarm service. Other handlers sync ad settings from a server, fire a pending intent,
 * send an analytics event and set or show a 30-day reminder to use the app.
 */
package app.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.Log;

import app.App;
import app.R;
import app.activities.MainActivity;
import app.providers.RadioChannelsProvider;
import app.utils.AppSettings;
import app.utils.Constants;
import app.utils.DateTime;
import app.utils.FirebaseAnalytics;

import bratania.android.go.Go;
import bratania.android.net.Networks;
import bratania.android.res.intents.ServiceBuilder;
import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.services.CPOExecutor;
import bratania.android.simpleprovider.utils.CPOBuilder;
import bratania.android.simpleprovider.utils.Strings;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;
import bratania.android.underdogs.Param;
import bratania.android.wls.CommandHandler;
import bratania.android.wls.CommandReceiver;
import bratania.android.wls.IntentExecutorService;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callers get intents for this service from IntentBuilder below; the action constants and extra
 * keys it uses are declared near the end of the class.
 */
public final class JobService extends JobIntentService {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        go.d("#onStartCommand() >> " + intent);

        // On O and later the intent is handled on the thread that delivers onStartCommand, which
        // for a Service is the main thread, and START_NOT_STICKY tells the system not to recreate
        // the service with a null intent if the process is killed afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            /* Handle the work directly instead of passing it to the super class */
            onHandleWork(intent);
            return START_NOT_STICKY;
        } else
            return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        go.d("#onHandleWork() >> " + intent);

        // An intent without an action is ignored; an action matching none of the cases below also
        // falls through the switch with no effect.
        final String action = intent.getAction();
        if (action == null)
            return;

        switch (action) {
            case ACTION_UPDATE_AD_SETTINGS:
                new AdSettingsUpdater(intent).run();
                break;

            case ACTION_RUN_PENDING_INTENT:
                // With no pending intent in the extras nothing happens; send() throws when the
                // pending intent has been cancelled, and that failure is only logged so the other
                // queued work still runs.
                final PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_PENDING_INTENT);
                if (pendingIntent != null)
                    try {
                        pendingIntent.send();
                    } catch (Throwable t) {
                        go.e(t);
                    }
                break;

            case ACTION_SEND_ANALYTICS_EVENT:
                new AnalyticsEventSender(intent).run();
                break;

            case ACTION_UPDATE_ALARMS_FOR_RADIO_SCHEDULES:
                new AlarmsUpdaterForRadioSchedules(intent).run();
                break;

            case ACTION_RUN_RADIO_SCHEDULE:
                new RadioScheduleRunner(intent).run();
                break;

            case ACTION_UPDATE_APP_USE_REMINDER:
                new AppUseReminderUpdater(intent).run();
                break;

            case ACTION_REMIND_USER_TO_USE_APP:
                new AppUseReminder(intent).run();
                break;
        }
    }

    /**
     * The service itself is the context, so the inner handlers can reach settings, resources and
     * the content resolver through it.
     */
    @NonNull
    private Context getContext() {
        return this;
    }

    /**
     * incrementAndGet returns 1 only for the caller that found the count at zero, so only the
     * first of overlapping handlers posts the notification; for example two runners that overlap
     * give 0 to 1 (posted) and then 1 to 2 (nothing). Being synchronized with stopForeground keeps
     * the count check and the foreground change together.
     */
    private synchronized void startForeground() {
        if (foregroundCount.incrementAndGet() == 1) {
            startForeground(Constants.NOTIFICATION_ID_JOB_SERVICE, buildForegroundNotification(getContext()));
        }
    }

    /**
     * A stop without a matching start finds the count at 0 and does nothing, so the count never
     * goes below zero; continuing the example, 2 to 1 keeps the notification and 1 to 0 removes
     * it.
     */
    private synchronized void stopForeground() {
        int count = foregroundCount.get();
        if (count > 0) {
            foregroundCount.compareAndSet(count, count - 1); /* decrease count */

            if (foregroundCount.get() <= 0) {
                stopForeground(true); /* stop foreground */
            }
        }
    }

    /**
     * Builds a foreground-notification for this job-service.
     *
     * @param context the context.
     * @return a foreground notification for this job-service.
     */
    private static Notification buildForegroundNotification(Context context) {
        // The launcher icon is decoded into a bitmap each time and used as the large icon.
        final Bitmap notifIcon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);

        // Tapping the notification restarts MainActivity through IntentExecutorService; a fresh
        // random UUID is passed to its builder on every call.
        final PendingIntent piNotifContent =
                new IntentExecutorService.IntentBuilder(
                        context, java.util.UUID.randomUUID())
                        .setTargetIntent(new MainActivity.IntentBuilder(context)
                                        .makeRestartTask().build(),
                                IntentExecutorService.IntentType.ACTIVITY)
                        .buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        final NotificationManager notifMan = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The channel id is fixed, so every build refers to the same channel.
        final String channelId = "com.internetradio.Bangladesh.JobService.19e3c215-bd7392f4-bc0a9d8d-11815133";
        // Channels exist only from O; on older releases NotificationCompat ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notifMan.createNotificationChannel(new NotificationChannel(
                    channelId, context.getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_NONE));
        }

        // IMPORTANCE_NONE on the channel, minimum priority and secret visibility keep this
        // notification as unobtrusive as the platform allows while the service must be in the
        // foreground.
        final NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(context, channelId)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.updating))
                .setSmallIcon(R.drawable.ic__stat__main)
                .setLargeIcon(notifIcon)
                .setWhen(System.currentTimeMillis())
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setContentIntent(piNotifContent) /* default intent */
                .setAutoCancel(true).setShowWhen(false)
                .setVisibility(NotificationCompat.VISIBILITY_SECRET);

        return notifBuilder.build();
    }

    private final Go go = App.newGo("JobService");

    /**
     * Number of radio-schedule handlers currently between startForeground and stopForeground; zero
     * means the service is not in the foreground.
     */
    private final AtomicInteger foregroundCount = new AtomicInteger(0);

    /**
     * Fetches ad settings from the web service as JSON and copies each known key into
     * AppSettings.Ads, then records the sync time.
     */
    private final class AdSettingsUpdater extends CommandHandler {

        private final Go go = App.newGo("AdSettingsUpdater");

        /**
         * Create new command handler for the intent.
         *
         * @param intent the intent corresponding to this command.
         */
        public AdSettingsUpdater(@NonNull Intent intent) {
            super(intent);
        }

        @Override
        public void run() {
            try {
                // When the resource flag is off or there is no network, nothing is changed, not
                // even the last-synced time.
                if (getResources().getBoolean(app.R.bool.ads__sync_settings_with_server)
                        && Networks.isNetworkAvailable(getContext())) {
                    final RadioWebService.Server server = RadioWebService.ServerFactory.getServer(getContext());

                    /* Open input-stream for the ad-settings */
                    final JSONObject adSettings;
                    // The server description chooses between the newer API, which returns a stream
                    // directly, and the older URL with HTTP basic authentication.
                    if (server.useApi3()) {
                        /* Use new-style API */
                        go.d("Requesting ad-settings: " + server.getHost() + ":" + server.getPort());
                        adSettings = parseAdSettingsAndClose(new BufferedInputStream(
                                Api3.requestAdSettings(getContext(), server)));
                    } else {
                        /* Use old-style API */
                        final String url = new Uri.Builder()
                                .scheme(server.getScheme())
                                .encodedAuthority(String.format("%s:%d", server.getHost(), server.getPort()))
                                .encodedPath(server.getUriPathForAds())
                                .build()
                                .toString();
                        go.d(url);
                        final HttpURLConnection connection = RadioWebService.setupConnection(server, Networks.openHttpConnection(url));
                        // The header value is Base64 of "username:password"; NO_WRAP keeps it on
                        // one line, as a header needs, so "a" and "b" give "Basic YTpi".
                        connection.setRequestProperty("Authorization", "Basic "
                                + Base64.encodeToString(String.format("%s:%s",
                                server.getUsername(), new String(server.getPassword())).getBytes(),
                                Base64.NO_WRAP));
                        // The connection is disconnected even when reading or parsing the response
                        // throws.
                        try {
                            connection.connect();
                            go.d("responseCode=" + connection.getResponseCode());
                            // HttpURLConnection.getInputStream throws IOException for error status
                            // codes, which the outer catch logs, leaving all settings as they
                            // were.
                            adSettings = parseAdSettingsAndClose(connection.getInputStream());
                        } finally {
                            connection.disconnect();
                        }
                    }
                    /* Update app's ads-settings */
                    AppSettings.Ads.setPopupNativeEnabled(getContext(),
                            adSettings.optBoolean("ads_popup_native_enabled"));
                    // Missing keys do not keep old values: optBoolean gives false and optInt gives
                    // 0, so each absent key overwrites its setting with that default.
                    AppSettings.Ads.setInterstitialStartAt(getContext(),
                            adSettings.optInt("ads_interstitial_start_at"));
                    AppSettings.Ads.setInterstitialFrequency(getContext(),
                            adSettings.optInt("ads_interstitial_frequency"));
                    AppSettings.Ads.setPopupEnabledForBackButtonExit(getContext(),
                            adSettings.optBoolean("back_button_exit__popup__enabled"));
                    AppSettings.Ads.setPopupEnabledForExitMenuItem(getContext(),
                            adSettings.optBoolean("exit_menu_item__popup__enabled"));
                    AppSettings.Ads.setSecondInterstitialAdEnabledOnPlayerScreen(getContext(),
                            adSettings.optBoolean("second_provider__interstitial_on_player_screen"));
                    AppSettings.Ads.setSecondInterstitialAdStartAt(getContext(),
                            adSettings.optInt("second_provider__interstitial__start_at"));
                    AppSettings.Ads.setSecondInterstitialAdFrequency(getContext(),
                            adSettings.optInt("second_provider__interstitial__frequency"));
                    AppSettings.Ads.setNoAdsRewardedVideosEnabled(getContext(),
                            adSettings.optBoolean("no_ads_rewarded_videos__enabled", false));
                    // The server sends the rewarded period in hours, defaulting to 1; a value of 3
                    // is stored as 3 * 3,600,000 = 10,800,000 ms.
                    AppSettings.Ads.setNoAdsRewardedVideosRewardedPeriod(getContext(),
                            adSettings.optLong("no_ads_rewarded_videos__rewarded_period", 1)
                                    * DateUtils.HOUR_IN_MILLIS);
                    /*
                    Second provider has a special feature, that is, the Server can select a provider
                    based on user's country code.
                     */
                    String secondProviderId = null;
                    {
                        // Case-insensitive and anchored at both ends, with the country code quoted
                        // so it matches literally; for country code "us" the key
                        // "SECOND_PROVIDER_FOR_US" matches but "second_provider_for_usa" does not.
                        final String patternIgnoreCase = "(?i)^second_provider_for_"
                                + Pattern.quote(AppSettings.getWebServiceCountryCode(getContext()))
                                + "$";
                        //noinspection Convert2streamapi
                        for (Iterator<String> i = adSettings.keys(); i.hasNext(); ) {
                            // The first matching key wins; JSONObject does not define key order,
                            // so if two keys differ only by case either may be used.
                            final String key = i.next();
                            if (key != null && key.matches(patternIgnoreCase)) {
                                secondProviderId = adSettings.optString(key);
                                break;
                            }
                        }
                    }
                    // Without a country-specific key the general "second_provider" value is used;
                    // optString returns an empty string when that key is also missing, so the
                    // stored id is never null.
                    if (secondProviderId == null)
                        secondProviderId = adSettings.optString("second_provider");
                    AppSettings.Ads.setSecondProviderId(getContext(), secondProviderId);
                    /* Last-server-synced */
                    AppSettings.Ads.setLastServerSynced(getContext(), System.currentTimeMillis());
                }
            } catch (Throwable t) {
                go.e(t);
            }
        }

        /**
         * Reads the stream in 8 KB chunks into a string and parses it as one JSON object. The
         * 1024-character limit is checked before each read, so one read can push the total past
         * it; for example 1000 characters followed by a full 8192-byte chunk gives 9192.
         * Interruption or cancellation of the handler stops reading early, and the partial text
         * then usually fails to parse.
         */
        private JSONObject parseAdSettingsAndClose(@NonNull InputStream inputStream) throws IOException {
            final StringBuilder output = new StringBuilder();
            final byte[] buf = new byte[8192];
            int count;
            /*
            Stop reading once more than 1024 characters have been read, or when the command is
            interrupted or cancelled.
             */
            while (output.length() <= 1024 && !isInterrupted() && !isCancelled()) {
                count = inputStream.read(buf);
                if (count < 0)
                    break;
                output.append(new String(buf, 0, count));
            }
            go.d("ad-settings => " + output);
            try {
                // A parse failure is rethrown as IOException so callers deal with a single checked
                // exception type.
                return new JSONObject(output.toString());
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

    }

    /**
     * Runs one radio schedule named by the intent: reads its row, skips it when disabled or not
     * due today, turns off one-time schedules and hands a player intent for the schedule's channel
     * to the alarm service.
     */
    private final class RadioScheduleRunner extends CommandHandler {

        /**
         * Prefix of the alarm ids built in startAlarmService, which appends the channel id.
         */
        private static final String ID = "c0632e2e-ec0c58dc-56f91219-b5413d54" + ".RadioScheduleRunner";

        private final Go go = App.newGo("RadioScheduleRunner");


        /**
         * Create new command handler for the intent.
         *
         * @param intent the intent corresponding to this command.
         */
        public RadioScheduleRunner(@NonNull Intent intent) {
            super(intent);
        }

        @Override
        public void run() {
            go.i("#run()");

            try {
                // Started before any early return; the finally below calls stopForeground on every
                // path, including the returns for a missing id, a disabled schedule or another
                // day.
                startForeground();

                // -1 is the default for a missing extra, so an intent built without
                // setRadioScheduleId does nothing.
                final long radioScheduleId = getIntent().getLongExtra(EXTRA_RADIO_SCHEDULE_ID, -1);
                if (radioScheduleId == -1)
                    return;

                final Uri scheduleUri = SimpleContract.getContentItemUri(
                        getContext(), RadioChannelsProvider.class,
                        RadioChannelsProvider.Schedules.class, radioScheduleId);
                final Cursor cursor = getContentResolver().query(
                        scheduleUri, null, null, null, null);
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            // The enabled column is stored as an integer, and any nonzero value
                            // counts as enabled.
                            final boolean enabled = cursor.getInt(cursor.getColumnIndex(
                                    "enabled")) != 0;
                            if (!enabled)
                                return;

                            // A days_in_week of 0 marks a one-time schedule that runs whatever the
                            // day; any other value is checked by the provider against today's
                            // calendar day, and the run is skipped when today is not included.
                            final int daysInWeek = cursor.getInt(cursor.getColumnIndex(
                                    "days_in_week"));
                            if (daysInWeek != 0
                                    && !RadioChannelsProvider.Schedules.daysInWeekIncludesTodayCalendar(daysInWeek)) {
                                return;
                            }

                            /* Start channel now */
                            final long channelId = cursor.getLong(cursor.getColumnIndex(
                                    "channel_id"));
                            final String backupMediaUri = cursor.getString(cursor.getColumnIndex(
                                    "backup_media_uri"));
                            // stop_after is a duration in milliseconds added to the current time,
                            // so 3,600,000 stops playback one hour after it starts; zero or
                            // negative means Long.MAX_VALUE, that is, no stop time.
                            final long stopAfter = cursor.getLong(cursor.getColumnIndex(
                                    "stop_after"));
                            final Intent intentPlayChannel = RadioChannelPlayerService.IntentBuilder
                                    .newChannelPlayer(getContext(), channelId)
                                    .setBackupMediaUri(TextUtils.isEmpty(backupMediaUri)
                                            ? null : Uri.parse(backupMediaUri))
                                    .setStopTime(stopAfter > 0
                                            ? System.currentTimeMillis() + stopAfter
                                            : Long.MAX_VALUE)
                                    .build();
                            // A one-time schedule is set to disabled before playback starts, so
                            // the next run of the alarms updater, which reads only enabled rows,
                            // does not arm it again.
                            if (daysInWeek == 0) {
                                /*
                                disable one-time-only schedule
                                 */
                                CPOExecutor.IntentBuilder
                                        .newBatchOperations(getContext(), null, scheduleUri.getAuthority())
                                        .addOperations(CPOBuilder.newUpdate(scheduleUri)
                                                .withValue("enabled", 0)
                                                .build())
                                        .start();
                            }

                            startAlarmService(channelId, intentPlayChannel);
                        }
                    } finally {
                        cursor.close();
                    }
                }

            } finally {
                stopForeground();
            }
        }

        /**
         * Looks up the channel's display name and logo by channel id, then starts the alarm
         * service in the foreground with the player intent. The selection is built by joining
         * "channel_id", '=' and the id; if no row matches or the lookup throws, the title falls
         * back to the app name and the icon stays null.
         */
        private void startAlarmService(long channelId, Intent intentPlayChannel) {
            /* Look up the channel's name and logo for the alarm */
            String channelName = null;
            Uri iconUri = null;
            final Cursor c = getContentResolver().query(SimpleContract.getContentUri(getContext(),
                    RadioChannelsProvider.class, RadioChannelsProvider.RadioChannels.class),
                    null,
                    Strings.join("channel_id", '=', channelId),
                    null,
                    null);

            try {
                if (c != null && c.moveToFirst()) {
                    channelName = c.getString(c.getColumnIndex("display_name"));

                    final String iconUriStr = c.getString(c.getColumnIndex("logo_uri"));
                    iconUri = TextUtils.isEmpty(iconUriStr) ? null : Uri.parse(iconUriStr);
                }
            } catch (Throwable t) {
                // A failed lookup is only logged so that the alarm still starts with the fallback
                // title.
                Log.e("RUY_28F9AB10_44", t.getMessage(), t);
            } finally {
                if (c != null)
                    c.close();
            }

            if (channelName == null)
                channelName = getString(R.string.app_name);
            // The alarm id depends only on the channel id, so two schedules for the same channel
            // give the same id.
            AlarmService.IntentBuilder.newAlarm(getContext())
                    .setId(RadioScheduleRunner.ID + "." + Long.toString(channelId))
                    .setTitle(channelName)
                    .setIconUri(iconUri)
                    .setPlayerServiceIntent(intentPlayChannel)
                    .startForeground();
        }

    }

    /**
     * Arms an alarm for every enabled radio schedule at its next time of day, then arms a rerun of
     * itself at the earliest of those times so the alarms are rebuilt after each one fires.
     */
    private final class AlarmsUpdaterForRadioSchedules extends CommandHandler {

        private static final String ID = "2e49a1a5-32b7-4ab9-9ba0-f09bbfb44e99" + ".AlarmsUpdaterForRadioSchedules";

        private final Go go = App.newGo("AlarmsUpdaterForRadioSchedules");


        /**
         * Create new command handler for the intent.
         *
         * @param intent the intent corresponding to this command.
         */
        public AlarmsUpdaterForRadioSchedules(@NonNull Intent intent) {
            super(intent);
        }

        @Override
        public void run() {
            try {
                // Paired with the stopForeground in the finally, which runs also for the early
                // return when no schedule is enabled.
                startForeground();

                long nearestAlarmTime = Long.MAX_VALUE;

                final Cursor cursor = getContentResolver().query(SimpleContract
                                .getContentUri(getContext(), RadioChannelsProvider.class,
                                        RadioChannelsProvider.Schedules.class),
                        null,
                        Strings.join("enabled", '=', 1),
                        null,
                        null);
                if (cursor != null) {
                    try {
                        // With no enabled schedules it returns before arming anything, including
                        // its own rerun, so nothing further happens until something else starts
                        // this updater.
                        if (!cursor.moveToFirst())
                            return;

                        // time_in_day is compared with the time elapsed since the start of today,
                        // so both are milliseconds from midnight.
                        final long beginOfToday = DateTime.beginOfToday().getTimeInMillis();
                        long radioScheduleId;
                        long timeInDay;
                        long nearestAlarmTimeForThisSchedule;
                        do {
                            radioScheduleId = cursor.getLong(cursor.getColumnIndex("_id"));
                            timeInDay = cursor.getLong(cursor.getColumnIndex("time_in_day"));
                            // A time still ahead today is used today, otherwise tomorrow; for
                            // 08:00 (28,800,000) at 07:00 the alarm is today at 08:00, while at
                            // 10:00 (36,000,000) it is beginOfToday + 28,800,000 + 86,400,000. A
                            // time equal to now counts as passed and goes to tomorrow.
                            if (timeInDay > System.currentTimeMillis() - beginOfToday) {
                                nearestAlarmTimeForThisSchedule = beginOfToday + timeInDay;/* today */
                            } else {
                                nearestAlarmTimeForThisSchedule = beginOfToday + timeInDay + 24 * DateUtils.HOUR_IN_MILLIS;/* tomorrow */
                            }

                            // Tracks the earliest alarm across all rows for the self-rerun below.
                            nearestAlarmTime = Math.min(nearestAlarmTime, nearestAlarmTimeForThisSchedule);
                            /* Schedule an alarm to run this schedule. */
                            go.i("#runJob() >> scheduling RadioScheduleRunner for radio schedule #"
                                    + radioScheduleId + ", at: " + new Date(nearestAlarmTimeForThisSchedule));
                            // Each schedule gets its own key, UUID plus "." plus the schedule id,
                            // for its alarm.
                            CommandReceiver.scheduleForegroundService(
                                    getContext(),
                                    IntentBuilder.newRadioScheduleRunner(getContext(), radioScheduleId).build(),
                                    UUID + "." + radioScheduleId,
                                    nearestAlarmTimeForThisSchedule,
                                    5 * DateUtils.SECOND_IN_MILLIS);
                        } while (cursor.moveToNext());

                    } finally {
                        cursor.close();
                    }

                    /* Schedule the next update of the alarms at the nearest alarm time. */
                    go.i("#runJob() >> scheduling AlarmsUpdaterForRadioSchedules at nearest-alarm-time: "
                            + new Date(nearestAlarmTime));
                    // The rerun happens at the earliest alarm; by then that schedule's time is no
                    // longer ahead of now, so the rerun moves its alarm to the next day while
                    // keeping the others.
                    final Intent cmdScheduleAlarmsUpdate = IntentBuilder.newAlarmsUpdaterForRadioSchedules(getContext()).build();
                    CommandReceiver.scheduleForegroundService(
                            getContext(),
                            cmdScheduleAlarmsUpdate,
                            JobService.AlarmsUpdaterForRadioSchedules.ID,
                            nearestAlarmTime,
                            5 * DateUtils.SECOND_IN_MILLIS);
                }
            } finally {
                stopForeground();
            }

        }

    }

    /**
     * Sends the analytics event carried in the intent, allowing each of the two kept-app events to
     * be sent only once.
     */
    private final class AnalyticsEventSender extends CommandHandler {

        public AnalyticsEventSender(@NonNull Intent intent) {
            super(intent);
        }

        @Override
        public void run() {
            try {
                final FirebaseAnalytics.Event event = (FirebaseAnalytics.Event) getIntent()
                        .getSerializableExtra(EXTRA_ANALYTICS_EVENT);
                // An intent without an event returns here, before finish() is reached.
                if (event == null)
                    return;

                switch (event) {
                    // A nonzero last-sent time means the event was already sent, so it is not sent
                    // again.
                    case USER_KEPT_APP_FOR_3PLUS_DAYS:
                        if (AppSettings.Firebase.getEventUserKeptAppFor3plusDaysLastSent(getContext()) > 0)
                            return;
                        break;

                    case USER_KEPT_APP_FOR_7PLUS_DAYS:
                        if (AppSettings.Firebase.getEventUserKeptAppForSevenPlusDaysLastSent(getContext()) > 0)
                            return;
                        break;

                    default:
                        break;
                }

                /* Send event without params */
                event.send(getContext(), null, null);

                // The sent time is stored only after send returns without throwing, so a failed
                // send leaves the event eligible for a later attempt.
                switch (event) {
                    case USER_KEPT_APP_FOR_3PLUS_DAYS:
                        AppSettings.Firebase.setEventUserKeptAppFor3plusDaysLastSent(getContext(), System.currentTimeMillis());
                        break;

                    case USER_KEPT_APP_FOR_7PLUS_DAYS:
                        AppSettings.Firebase.setEventUserKeptAppForSevenPlusDaysLastSent(getContext(), System.currentTimeMillis());
                        break;

                    default:
                        break;
                }

                // finish() is reached only on the path that sent the event; the finally sends the
                // post pending intents only when isFinished() reports true.
                finish();
            } catch (Throwable t) {
                go.e(t);
            } finally {
                if (isFinished()) sendPostPendingIntents();
            }
        }

    }

    /**
     * Sets a repeating alarm that shows the use-the-app reminder 30 days after the user's last
     * recorded app use and every 30 days after that.
     */
    private final class AppUseReminderUpdater extends CommandHandler {

        private final Go go = App.newGo("AppUseReminderUpdater");


        public AppUseReminderUpdater(@NonNull Intent intent) {
            super(intent);
        }

        @Override
        public void run() {
            try {
                final long userLastAppUse = AppSettings.getUserLastAppUse(getContext());

                // A last-use time of 0 or less means no use has been recorded, and no alarm is
                // set.
                if (userLastAppUse > 0) {
                    final AlarmManager alarmMan = (AlarmManager) getSystemService(ALARM_SERVICE);

                    // INTERVAL_DAY * 30 is 2,592,000,000 ms, computed in long arithmetic; a last
                    // use at time T gives an alarm at T + 2,592,000,000. A time already past makes
                    // AlarmManager fire as soon as it can.
                    long alarmTime = userLastAppUse + AlarmManager.INTERVAL_DAY * 30;

                    /* Remind user 30 days after the last app use, then repeat every 30 days */
                    go.i("setting an alarm to remind user to use app at: " + new Date(alarmTime));
                    // FLAG_CANCEL_CURRENT cancels any matching existing PendingIntent and creates
                    // a new one, so each run rebuilds the reminder from the latest last-use time.
                    alarmMan.setRepeating(
                            AlarmManager.RTC_WAKEUP,
                            alarmTime,
                            AlarmManager.INTERVAL_DAY * 30,
                            IntentBuilder.newAppUseReminder(getContext()).buildPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT));
                }
            } catch (Throwable t) {
                go.e(t);
            }
        }

    }

    /**
     * Posts a high-priority notification asking the user to open the app; tapping it restarts
     * MainActivity.
     */
    private final class AppUseReminder extends CommandHandler {

        private final Go go;
        /**
         * The class name is used both as the notification channel id and as the notification tag.
         */
        private final String CLASSNAME = getClass().getName();
        private final String NOTIFICATION_TAG = CLASSNAME;
        /**
         * With a fixed tag and id, each new reminder replaces the one still showing instead of
         * adding another.
         */
        private final int NOTIFICATION_ID = 0;


        public AppUseReminder(@NonNull Intent intent) {
            super(intent);
            go = App.newGo("AppUseReminder");
        }

        @Override
        public void run() {
            try {
                final Bitmap notifBigIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

                final PendingIntent piNotifContent = new MainActivity.IntentBuilder(getContext())
                        .makeRestartTask().buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

                final String notifTitle = getString(R.string.app_name);
                final String notifContent = getString(R.string.ps__remind_user_to_use_app, getString(R.string.app_name));

                final NotificationManager notifMan = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // From Android O on, a notification shows only in a channel.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    notifMan.createNotificationChannel(new NotificationChannel(CLASSNAME, notifTitle,
                            NotificationManager.IMPORTANCE_HIGH));
                // On O and later the channel's IMPORTANCE_HIGH governs how the notification is
                // shown; on older releases the builder's priority, vibration and sound do.
                final NotificationCompat.Builder notifBuilder =
                        new NotificationCompat.Builder(
                                getContext(), CLASSNAME)
                                .setTicker(notifContent)
                                .setContentTitle(notifTitle)
                                .setContentText(notifContent)
                                .setSmallIcon(R.drawable.ic__stat__main)
                                .setLargeIcon(notifBigIcon)
                                .setWhen(System.currentTimeMillis())
                                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                                .setPriority(NotificationCompat.PRIORITY_MAX)
                                .setVibrate(new long[]{0, 500})
                                .setAutoCancel(true)
                                .setContentIntent(piNotifContent);
                // The sound is set only when the device has a default notification sound.
                final Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                if (soundUri != null)
                    notifBuilder.setSound(soundUri);
                notifMan.notify(NOTIFICATION_TAG, NOTIFICATION_ID, notifBuilder.build());
                notifBigIcon.recycle();
            } catch (Throwable t) {
                go.e(t);
            }
        }

    }


    /**
     * Shared prefix of every action and extra name of this service.
     */
    private static final String UUID = "c4196ed6-ed3c-47da-9fe5-67eb551fb2af";

    /**
     * Each action selects one case in onHandleWork; all but RUN_PENDING_INTENT map to an inner
     * handler.
     */
    public static final String ACTION_UPDATE_AD_SETTINGS = UUID + ".UPDATE_AD_SETTINGS";
    public static final String ACTION_RUN_PENDING_INTENT = UUID + ".RUN_PENDING_INTENT";
    public static final String ACTION_SEND_ANALYTICS_EVENT = UUID + ".SEND_ANALYTICS_EVENT";
    public static final String ACTION_UPDATE_ALARMS_FOR_RADIO_SCHEDULES = UUID + ".UPDATE_ALARMS_FOR_RADIO_SCHEDULES";
    public static final String ACTION_RUN_RADIO_SCHEDULE = UUID + ".RUN_RADIO_SCHEDULE";
    public static final String ACTION_UPDATE_APP_USE_REMINDER = UUID + ".UPDATE_APP_USE_REMINDER";
    public static final String ACTION_REMIND_USER_TO_USE_APP = UUID + ".REMIND_USER_TO_USE_APP";


    /**
     * {@link PendingIntent}.
     */
    @Param(type = Param.Type.INPUT, dataTypes = PendingIntent.class)
    public static final String EXTRA_PENDING_INTENT = UUID + ".PENDING_INTENT";

    /**
     * {@link FirebaseAnalytics.Event}.
     */
    @Param(type = Param.Type.INPUT, dataTypes = FirebaseAnalytics.Event.class)
    public static final String EXTRA_ANALYTICS_EVENT = UUID + ".ANALYTICS_EVENT";

    /**
     * {@link Long}.
     */
    @Param(type = Param.Type.INPUT, dataTypes = long.class)
    public static final String EXTRA_RADIO_SCHEDULE_ID = UUID + ".RADIO_SCHEDULE_ID";

    /**
     * Builds intents addressed to this service, with one factory per action that also fills in the
     * extra that action needs; start enqueues the built intent as work.
     */
    public static final class IntentBuilder extends ServiceBuilder {

        /**
         * Job ID used when enqueuing work.
         */
        private static final int JOB_ID = 0;

        /**
         * @param context {@link Context}.
         * @return new {@link IntentBuilder}.
         */
        @NonNull
        public static IntentBuilder newAppUseReminderUpdater(@NonNull Context context) {
            return new IntentBuilder(context, ACTION_UPDATE_APP_USE_REMINDER, null);
        }

        /**
         * @param context {@link Context}.
         * @return new {@link IntentBuilder}.
         */
        @NonNull
        public static IntentBuilder newAppUseReminder(@NonNull Context context) {
            return new IntentBuilder(context, ACTION_REMIND_USER_TO_USE_APP, null);
        }

        /**
         * @param context {@link Context}.
         * @return new {@link IntentBuilder}.
         */
        @NonNull
        public static IntentBuilder newAlarmsUpdaterForRadioSchedules(@NonNull Context context) {
            return new IntentBuilder(context, ACTION_UPDATE_ALARMS_FOR_RADIO_SCHEDULES, null);
        }

        /**
         * @param context         {@link Context}.
         * @param radioScheduleId radio-schedule-id.
         * @return new {@link IntentBuilder}.
         * @see #setRadioScheduleId(long)
         */
        @NonNull
        public static IntentBuilder newRadioScheduleRunner(@NonNull Context context, long radioScheduleId) {
            return new IntentBuilder(context, ACTION_RUN_RADIO_SCHEDULE, null)
                    .setRadioScheduleId(radioScheduleId);
        }

        /**
         * @param context {@link Context}.
         * @return new {@link IntentBuilder}.
         */
        @NonNull
        public static IntentBuilder newAdSettingsUpdater(@NonNull Context context) {
            return new IntentBuilder(context, ACTION_UPDATE_AD_SETTINGS, null);
        }

        /**
         * @param context         {@link Context}.
         * @param pendingIntent   {@link PendingIntent} to run.
         * @return new {@link IntentBuilder}.
         * @see #setPendingIntent(PendingIntent)
         */
        @NonNull
        public static IntentBuilder newPendingIntentRunner(@NonNull Context context,
                                                           @NonNull PendingIntent pendingIntent) {
            return new IntentBuilder(context, ACTION_RUN_PENDING_INTENT, null)
                    .setPendingIntent(pendingIntent);
        }

        /**
         * @param context {@link Context}.
         * @param event   {@link FirebaseAnalytics.Event} to send.
         * @return new {@link IntentBuilder}.
         * @see #setAnalyticsEvent(FirebaseAnalytics.Event)
         */
        @NonNull
        public static IntentBuilder newAnalyticsEventSender(@NonNull Context context,
                                                            @NonNull FirebaseAnalytics.Event event) {
            return new IntentBuilder(context, ACTION_SEND_ANALYTICS_EVENT, null)
                    .setAnalyticsEvent(event);
        }

        /**
         * The intent names JobService explicitly, so it is delivered to this service whatever its
         * action.
         */
        private IntentBuilder(@NonNull Context context, @Nullable String action, @Nullable Uri data) {
            super(context, new Intent(context, JobService.class)
                    .setAction(action).setData(data));
            setAutoBuildUriForPendingIntent(true);
        }

        /**
         * Set this only if {@link #ACTION_RUN_RADIO_SCHEDULE} is the intent action. Otherwise
         * this call is void.
         *
         * @param radioScheduleId radio-schedule-id.
         * @param <T>             type of the Builder.
         * @return this object.
         * @see #newRadioScheduleRunner(Context, long)
         */
        @SuppressWarnings("unchecked")
        public <T extends IntentBuilder> T setRadioScheduleId(long radioScheduleId) {
            // Stored as a long so that RadioScheduleRunner reads it back with getLongExtra and its
            // -1 default.
            getIntent().putExtra(EXTRA_RADIO_SCHEDULE_ID, radioScheduleId);
            return (T) this;
        }

        /**
         * Use this with {@link #newPendingIntentRunner(Context, PendingIntent)} only.
         *
         * @param pendingIntent {@link PendingIntent} to run.
         * @param <T>           type of the Builder.
         * @return this object.
         * @see #newPendingIntentRunner(Context, PendingIntent)
         */
        @SuppressWarnings("unchecked")
        public <T extends IntentBuilder> T setPendingIntent(@Nullable PendingIntent pendingIntent) {
            // A null pending intent is stored as a null extra, and onHandleWork then skips the
            // send.
            getIntent().putExtra(EXTRA_PENDING_INTENT, pendingIntent);
            return (T) this;
        }

        /**
         * Use this with {@link #newAnalyticsEventSender(Context, FirebaseAnalytics.Event)} only.
         *
         * @param event the event to send.
         * @param <T>   type of the Builder.
         * @return this object.
         * @see #newAnalyticsEventSender(Context, FirebaseAnalytics.Event)
         */
        @SuppressWarnings("unchecked")
        public <T extends IntentBuilder> T setAnalyticsEvent(@Nullable FirebaseAnalytics.Event event) {
            // The event enum is stored as a Serializable extra and read back with
            // getSerializableExtra; a null event makes the sender return without sending.
            getIntent().putExtra(EXTRA_ANALYTICS_EVENT, event);
            return (T) this;
        }

        /**
         * Enqueues the built intent as work for {@link JobService}.
         *
         * @return always {@code null}.
         */
        @Override
        @Nullable
        public ComponentName start() {
            // Every piece of work is enqueued under the same job id, as JobIntentService requires
            // for one service class; the return value carries no component.
            JobIntentService.enqueueWork(getContext(), JobService.class, JOB_ID, build());
            return null;
        }

    }

}
