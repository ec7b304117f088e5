package app.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateUtils;
import android.util.Log;

import app.R;
import app.activities.MainActivity;
import app.providers.RadioChannelsProvider;
import app.utils.Constants;
import app.utils.FirebaseAnalytics;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;
import bratania.android.underdogs.Param;
import bratania.android.wls.CommandHandler;
import bratania.android.wls.WakeLockService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plays radio channels: a channel's streams (table {@code channel_urls}) in their order with {@link MediaPlayer},
 * each one until it fails or ends, then the next, then the backup media if one is given; until it is paused or its
 * stop time comes. Bound clients read the playing channel from the bundle value {@code "PLAYER_STATE"}
 * ({@link #EXTRA_CHANNEL_ID}, {@code -1} for none), and its listeners are sent a message when it changes. While it
 * plays, its foreground notification can pause it; afterwards one that stays can resume the play.
 */
public class RadioChannelPlayerService extends WakeLockService {

    private static final String CLASSNAME = RadioChannelPlayerService.class.getName();
    private static final String NOTIFICATION_CHANNEL_ID = CLASSNAME;

    /**
     * The key of the player's state among the bundle values.
     */
    private static final String KEY_PLAYER_STATE = "PLAYER_STATE";

    /**
     * How long a playlist's server may take to connect, then to send each part.
     */
    private static final int PLAYLIST_TIMEOUT_MS = (int) (30 * DateUtils.SECOND_IN_MILLIS);

    /**
     * An entry of a PLS playlist: {@code File<n>=<url>}.
     */
    private static final Pattern PLS_FILE = Pattern.compile("File\\d+=(.+)", Pattern.CASE_INSENSITIVE);

    public static final String ACTION_PLAY_CHANNEL = CLASSNAME + ".PLAY_CHANNEL";
    public static final String ACTION_PAUSE = CLASSNAME + ".PAUSE";
    public static final String ACTION_RESUME_LAST_PLAY = CLASSNAME + ".RESUME_LAST_PLAY";

    /**
     * The channel to play (its {@code channel_id}); also the playing channel in the player's state.
     */
    @Param(type = Param.Type.IN_OUT, dataTypes = long.class)
    public static final String EXTRA_CHANNEL_ID = CLASSNAME + ".CHANNEL_ID";
    /**
     * Played when none of the channel's streams plays.
     */
    @Param(type = Param.Type.INPUT, dataTypes = Uri.class)
    public static final String EXTRA_BACKUP_MEDIA_URI = CLASSNAME + ".BACKUP_MEDIA_URI";
    /**
     * When to stop playing, in milliseconds since the epoch.
     */
    @Param(type = Param.Type.INPUT, dataTypes = long.class)
    public static final String EXTRA_STOP_TIME = CLASSNAME + ".STOP_TIME";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The play that runs, if any.
     */
    private final AtomicReference<Player> player = new AtomicReference<>();

    /**
     * Held by a play while it runs, so that the next one starts when the one before has let go of its media player.
     */
    private final Object playLock = new Object();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent != null ? intent.getAction() : null;
        // A resume is dropped while a play runs, so it never restarts the running play; a
        // play-channel command always replaces it.
        if (ACTION_RESUME_LAST_PLAY.equals(action) && player.get() != null) {
            // The play that runs is the last play.
            return START_NOT_STICKY;
        }
        // A null intent gives a null action, which matches none of these and goes on to the base
        // class.
        if (ACTION_PLAY_CHANNEL.equals(action) || ACTION_RESUME_LAST_PLAY.equals(action)) {
            final Player newPlayer = new Player(intent);
            // The swap comes before the cancel, so the old play's compareAndSet(this, null) fails
            // and the new play stays the current one.
            final Player previous = player.getAndSet(newPlayer);
            if (previous != null) previous.cancel();
            // The new play waits on playLock in run() until the cancelled one has released its
            // media player and published its end.
            executeCommand(newPlayer);
            return START_NOT_STICKY;
        }
        if (ACTION_PAUSE.equals(action)) {
            final Player current = player.get();
            if (current != null) current.cancel();
            else stopSelfIfIdle(startId);
            return START_NOT_STICKY;
        }
        return super.onStartCommand(intent, flags, startId);
    }//onStartCommand()

    /**
     * Publishes the playing channel to the bound clients, and tells the listeners.
     *
     * @param channelId the channel, or {@code -1} for none.
     */
    private void setPlayingChannelId(long channelId) {
        final Bundle state = new Bundle();
        state.putLong(EXTRA_CHANNEL_ID, channelId);
        setBundleValue(KEY_PLAYER_STATE, state);
        // Listeners get the same bundle that bound clients read as the player's state.
        final Message msg = Message.obtain();
        msg.setData(state);
        sendMessageToListeners(msg);
    }//setPlayingChannelId()

    /**
     * Shows the player's notification, with the volume actions: while it plays, as the foreground one with the pause
     * action; after, as one that stays, with the action that resumes the last play.
     */
    private void showNotification(@Nullable String displayName, boolean playing) {
        final NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26. Creating one again with the same id keeps the existing
        // channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        final Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic__stat__main)
                .setContentTitle(displayName)
                .setContentText(getString(R.string.app_name))
                .setContentIntent(new MainActivity.IntentBuilder(this).setShowTab(MainActivity.TAB_PLAYED_CHANNELS)
                        .makeRestartTask().buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT))
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setShowWhen(false)
                .setOngoing(playing)
                .addAction(android.R.drawable.arrow_down_float, getString(R.string.action__volume_down),
                        MediaVolumeUpdaterService.IntentBuilder.newMediaVolumeLower(this).buildPendingIntent(0, 0))
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        getString(playing ? R.string.action__pause : R.string.action__resume),
                        (playing ? IntentBuilder.newPauser(this) : IntentBuilder.newLastPlayResumer(this))
                                .buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT))
                .addAction(android.R.drawable.arrow_up_float, getString(R.string.action__volume_up),
                        MediaVolumeUpdaterService.IntentBuilder.newMediaVolumeRaiser(this).buildPendingIntent(0, 0))
                .build();
        // Ongoing and foreground while playing. Afterwards stopForeground(true) removes that
        // notification, so it is posted again under the same id, not ongoing, with the resume
        // action.
        if (playing) startForeground(Constants.NOTIFICATION_ID_PLAYER, notification);
        else {
            stopForeground(true);
            manager.notify(Constants.NOTIFICATION_ID_PLAYER, notification);
        }
    }//showNotification()

    /**
     * Runs the task as a command of its own, so that it holds up no play.
     */
    private void executeCommandLater(@NonNull Runnable task) {
        // The post returns at once, so the task is started from the main thread and never from the
        // playing thread holding playLock.
        mainHandler.post(() -> executeCommand(task));
    }//executeCommandLater()

    /**
     * Plays a channel (or the last played one) until it is cancelled, interrupted, or its stop time comes.
     */
    private class Player extends CommandHandler {

        private final long stopTime;
        private long channelId = -1;
        @Nullable
        private String displayName;
        /**
         * When the first of the channel's streams started ({@link SystemClock#elapsedRealtime()}), or {@code 0}.
         */
        private long listenedSince;
        /**
         * How many of the listened events (1+ and 3+ minutes) have been sent.
         */
        private int listenedEventsSent;

        Player(@NonNull Intent intent) {
            super(intent);
            // Without a stop time, Long.MAX_VALUE means the clock check in play() never stops the
            // play.
            stopTime = intent.getLongExtra(EXTRA_STOP_TIME, Long.MAX_VALUE);
        }

        @Override
        public void run() {
            // The finally block also runs inside the lock, so an ended play's -1 state and stopped
            // notification always come before the next play's own, never after it.
            synchronized (playLock) {
                try {
                    final long id;
                    if (ACTION_RESUME_LAST_PLAY.equals(getIntent().getAction())) {
                        // Only channels with a last_played above 0 count, and the newest wins.
                        // With none, id is -1 and nothing plays.
                        final String lastPlayedChannelId = queryChannels(RadioChannelsProvider.RadioChannels.COLUMN_CHANNEL_ID,
                                RadioChannelsProvider.RadioChannels.COLUMN_LAST_PLAYED + ">0", null,
                                RadioChannelsProvider.RadioChannels.COLUMN_LAST_PLAYED + " DESC LIMIT 1");
                        id = lastPlayedChannelId != null ? Long.parseLong(lastPlayedChannelId) : -1;
                    } else id = getIntent().getLongExtra(EXTRA_CHANNEL_ID, -1);
                    // A play cancelled before it started leaves the player's state and notification as they are.
                    if (id == -1 || isCancelled()) return;
                    // channelId stays -1 until here, and that tells the finally block that no
                    // state or notification was shown.
                    channelId = id;
                    Log.i("RUY_28F9AB10_44", CLASSNAME + " -> playing channel " + channelId);

                    // If the row is gone this is null, and the notification then has no title.
                    displayName = queryChannels(RadioChannelsProvider.RadioChannels.COLUMN_DISPLAY_NAME,
                            RadioChannelsProvider.RadioChannels.COLUMN_CHANNEL_ID + "=?",
                            new String[]{Long.toString(channelId)}, null);
                    setPlayingChannelId(channelId);
                    showNotification(displayName, true);
                    recordPlay();

                    final Uri backupMediaUri = getIntent().getParcelableExtra(EXTRA_BACKUP_MEDIA_URI);
                    // The backup plays only when every stream ended or failed without a stop. A
                    // channel with no streams gives true, so its backup plays at once. The -1 id
                    // sends no stream reports or listened events.
                    if (playStreams() && backupMediaUri != null) play(backupMediaUri, -1);
                } finally {
                    // This clears the reference only if no newer play has replaced this one.
                    player.compareAndSet(this, null);
                    if (channelId != -1) {
                        setPlayingChannelId(-1);
                        showNotification(displayName, false);
                    }
                }
            }
        }//run()

        /**
         * Marks the channel as played now and once more in the database, and counts the play at the web service.
         */
        private void recordPlay() {
            final ContentValues values = new ContentValues();
            // Wall-clock time, so the resume query picks the most recently played channel.
            values.put(RadioChannelsProvider.RadioChannels.COLUMN_LAST_PLAYED, System.currentTimeMillis());
            getContentResolver().update(channelsUri(), values,
                    RadioChannelsProvider.RadioChannels.COLUMN_CHANNEL_ID + "=?", new String[]{Long.toString(channelId)});
            RadioChannelsProvider.incrementStreamPlay(getContext(), channelId);
            RadioChannelsProvider.updateSpecialRegionsSubChannelCount(getContext());

            // The network report is deferred, so a slow or failing server never delays the
            // stream's start.
            executeCommandLater(() -> report(() -> Api3.incrementStreamPlay(getContext(),
                    RadioWebService.ServerFactory.getServer(getContext()), channelId)));
        }//recordPlay()

        /**
         * Plays the channel's streams in their order, each one until it fails or ends.
         *
         * @return {@code true} if all have ended, {@code false} if the play is to stop.
         */
        private boolean playStreams() {
            // A playlist that can't be read gives no URIs, and the loop moves on to the next
            // stream.
            for (Stream stream : queryStreams())
                for (Uri uri : urisOf(stream))
                    if (!play(uri, stream.id)) return false;
            return true;
        }//playStreams()

        /**
         * Plays the media until it fails or ends, or until the play is to stop.
         *
         * @param streamId the stream's id in the channel, or {@code -1} for the backup media.
         * @return {@code true} to go on with the next media, {@code false} if the play is to stop.
         */
        private boolean play(@NonNull Uri uri, long streamId) {
            // Atomic because the listeners set these on the main thread while this loop reads
            // them.
            final AtomicBoolean prepared = new AtomicBoolean();
            final AtomicBoolean ended = new AtomicBoolean();
            final MediaPlayer mediaPlayer = new MediaPlayer();
            try {
                // The listeners run on the main thread: this thread alone works the media player.
                mediaPlayer.setOnPreparedListener(mp -> prepared.set(true));
                mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                    Log.e("RUY_28F9AB10_44", CLASSNAME + " -> error " + what + "/" + extra + ": " + uri);
                    ended.set(true);
                    // Returning true marks the error as handled, so the completion listener is not
                    // called as well. Either way the media counts as ended.
                    return true;
                });
                mediaPlayer.setOnCompletionListener(mp -> ended.set(true));
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setDataSource(getContext(), uri);
                // This returns at once. The loop below starts playback only after the prepared
                // callback.
                mediaPlayer.prepareAsync();

                boolean started = false;
                // The loop polls every 50 ms, so a cancel, interrupt or stop time is seen within
                // about 50 ms. An error during preparing ends it with true, and the next media is
                // tried.
                while (!ended.get()) {
                    // False ends the whole play, not just this media. The finally block still
                    // releases the player.
                    if (isCancelled() || isInterrupted() || System.currentTimeMillis() >= stopTime) return false;
                    if (!started && prepared.get()) {
                        mediaPlayer.start();
                        started = true;
                        // Only channel streams are reported, and a stream that never prepared is
                        // never reported.
                        if (streamId != -1) onStreamStarted(streamId);
                    }
                    if (started && streamId != -1) sendListenedEvents();
                    Thread.sleep(50L);
                }
            } catch (InterruptedException e) {
                return false;
            } catch (IOException | RuntimeException e) {
                Log.e("RUY_28F9AB10_44", CLASSNAME + " -> can't play " + uri + ": " + e, e);
            } finally {
                // Always released, even on a stop, before the next play can take playLock.
                mediaPlayer.release();
            }
            return true;
        }//play()

        /**
         * Reports the stream that plays to the web service.
         */
        private void onStreamStarted(long streamId) {
            // Set once per play, so listened time spans all its streams and the gaps between them.
            // elapsedRealtime is unaffected by clock changes.
            if (listenedSince == 0) listenedSince = SystemClock.elapsedRealtime();
            executeCommandLater(() -> report(() -> Api3.sendPdr(getContext(),
                    RadioWebService.ServerFactory.getServer(getContext()), channelId, streamId)));
        }//onStreamStarted()

        private void sendListenedEvents() {
            final long listened = SystemClock.elapsedRealtime() - listenedSince;
            // At most one event per tick, each one once per play. For example, 60 000 ms listened
            // sends the first; at 180 000 ms the next tick sends the second.
            if (listenedEventsSent == 0 && listened >= DateUtils.MINUTE_IN_MILLIS) {
                FirebaseAnalytics.Event.USER_LISTENED_TO_RADIO_FOR_ONE_PLUS_MINUTES.send(getContext(),
                        FirebaseAnalytics.PARAM__STATION_NAME, displayName);
                listenedEventsSent++;
            } else if (listenedEventsSent == 1 && listened >= 3 * DateUtils.MINUTE_IN_MILLIS) {
                FirebaseAnalytics.Event.USER_LISTENED_TO_RADIO_FOR_THREE_PLUS_MINUTES.send(getContext(),
                        FirebaseAnalytics.PARAM__STATION_NAME, displayName);
                listenedEventsSent++;
            }
        }//sendListenedEvents()

        /**
         * @return the channel's streams, in their order.
         */
        @NonNull
        private List<Stream> queryStreams() {
            final List<Stream> result = new ArrayList<>();
            final Cursor cursor = getContentResolver().query(
                    SimpleContract.getContentUri(getContext(), RadioChannelsProvider.class,
                            RadioChannelsProvider.ChannelUrls.class),
                    new String[]{RadioChannelsProvider.ChannelUrls.COLUMN_URL, RadioChannelsProvider.ChannelUrls.COLUMN_TYPE,
                            RadioChannelsProvider.ChannelUrls.COLUMN_ID},
                    RadioChannelsProvider.ChannelUrls.COLUMN_CHANNEL_ID + "=?", new String[]{Long.toString(channelId)},
                    RadioChannelsProvider.ChannelUrls.COLUMN_ITEM_ORDER);
            try {
                // A null cursor gives an empty list, so nothing but the backup plays.
                while (cursor != null && cursor.moveToNext())
                    result.add(new Stream(cursor.getString(0), cursor.getString(1), cursor.getLong(2)));
            } finally {
                if (cursor != null) cursor.close();
            }
            return result;
        }//queryStreams()

    }//Player

    /**
     * A channel's stream (a row of table {@code channel_urls}).
     */
    private static final class Stream {

        @NonNull
        final String url;
        @Nullable
        final String type;
        final long id;

        Stream(@NonNull String url, @Nullable String type, long id) {
            this.url = url;
            this.type = type;
            this.id = id;
        }

    }//Stream

    /**
     * @return what the media player plays of the stream: the entries of a PLS playlist (none if it can't be read),
     * the stream itself otherwise.
     */
    @NonNull
    private static List<Uri> urisOf(@NonNull Stream stream) {
        final Uri uri = Uri.parse(stream.url);
        // An opaque URI has no path, and then only the type can mark it as PLS.
        final String path = uri.getPath();
        // It is PLS if the type matches the PLS MIME type ignoring case, or the path ends with the
        // PLS extension. Locale.ROOT keeps lower-casing independent of the device's language.
        if (!Constants.MEDIA_FORMAT_PLS_MIME_TYPE.equalsIgnoreCase(stream.type)
                && (path == null || !path.toLowerCase(Locale.ROOT).endsWith("." + Constants.FILE_EXT_PLS)))
            return Collections.singletonList(uri);

        final List<Uri> result = new ArrayList<>();
        try {
            // This runs on the playing thread before any media player: up to 30 000 ms to connect,
            // then up to 30 000 ms for each read.
            final URLConnection connection = new URL(stream.url).openConnection();
            connection.setConnectTimeout(PLAYLIST_TIMEOUT_MS);
            connection.setReadTimeout(PLAYLIST_TIMEOUT_MS);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(),
                    Constants.UTF8))) {
                // Entries keep the file's order, not their numbers. For example, "File2=b" then
                // "File1=a" gives b, then a.
                for (String line; (line = reader.readLine()) != null; ) {
                    final Matcher matcher = PLS_FILE.matcher(line.trim());
                    if (matcher.matches()) result.add(Uri.parse(matcher.group(1).trim()));
                }
            }
        } catch (IOException e) {
            Log.e("RUY_28F9AB10_44", CLASSNAME + " -> can't read playlist " + stream.url + ": " + e, e);
        }
        return result;
    }//urisOf()

    /**
     * A report to the web service, which may fail.
     */
    private interface Report {
        void send() throws IOException;
    }

    /**
     * Only IOException is caught and logged. A runtime exception reaches the caller.
     */
    private static void report(@NonNull Report report) {
        try {
            report.send();
        } catch (IOException e) {
            Log.e("RUY_28F9AB10_44", CLASSNAME + " -> can't report to the web service: " + e, e);
        }
    }//report()

    @NonNull
    private Uri channelsUri() {
        return SimpleContract.getContentUri(this, RadioChannelsProvider.class, RadioChannelsProvider.RadioChannels.class);
    }//channelsUri()

    /**
     * @return the column's value in the first row of table {@code radio_channels} that the query gives, or
     * {@code null} if it gives none.
     */
    @Nullable
    private String queryChannels(@NonNull String column, @NonNull String selection, @Nullable String[] selectionArgs,
                                 @Nullable String sortOrder) {
        final Cursor cursor = getContentResolver().query(channelsUri(), new String[]{column}, selection, selectionArgs,
                sortOrder);
        try {
            // Only the first row is read. No rows give null.
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            if (cursor != null) cursor.close();
        }
    }//queryChannels()

    public static class IntentBuilder extends WakeLockService.IntentBuilder {

        @NonNull
        public static IntentBuilder newChannelPlayer(@NonNull Context context, long channelId) {
            return new IntentBuilder(context, ACTION_PLAY_CHANNEL).setChannelId(channelId);
        }

        @NonNull
        public static IntentBuilder newPauser(@NonNull Context context) {
            return new IntentBuilder(context, ACTION_PAUSE);
        }

        @NonNull
        public static IntentBuilder newLastPlayResumer(@NonNull Context context) {
            return new IntentBuilder(context, ACTION_RESUME_LAST_PLAY);
        }

        private IntentBuilder(@NonNull Context context, @NonNull String action) {
            super(context, RadioChannelPlayerService.class, action, null);
            setAutoBuildUriForPendingIntent(true);
        }

        @NonNull
        public <T extends IntentBuilder> T setChannelId(long channelId) {
            getIntent().putExtra(EXTRA_CHANNEL_ID, channelId);
            return (T) this;
        }

        @NonNull
        public <T extends IntentBuilder> T setBackupMediaUri(@Nullable Uri uri) {
            getIntent().putExtra(EXTRA_BACKUP_MEDIA_URI, uri);
            return (T) this;
        }

        @NonNull
        public <T extends IntentBuilder> T setStopTime(long stopTime) {
            getIntent().putExtra(EXTRA_STOP_TIME, stopTime);
            return (T) this;
        }
    }

}
