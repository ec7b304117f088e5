package app.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import app.R;
import app.activities.AlarmActivity;
import app.utils.AudioEffects;
import app.utils.Constants;
import app.utils.Run;

import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import bratania.android.fad7.ActivityWithFragments;
import bratania.android.underdogs.Param;
import bratania.android.wls.CommandHandler;
import bratania.android.wls.WakeLockService;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

/** Shows an alarm: a foreground notification, {@link AlarmActivity} and a looping ringtone.
 *
 * @see JobService */
public final class AlarmService extends WakeLockService {

    /** Identifier of this service. */
    private static final String ID = "d939f943-46d32abb-cf856e0f-52554e9d.AlarmService";

    /** To demarcate the notifications. */
    private static final String NOTIFICATION_CHANNEL_ID = ID;

    /** Starts an alarm. */
    private static final String ACTION_ALARM = ID + ".ALARM";

    /** <dl>
     * <dt><b>Input:</b></dt>
     * <dd>ALARM</dd>
     * </dl> */
    @Param(dataTypes = String.class, type = Param.Type.INPUT)
    private static final String EXTRA_ID = ID + ".ID";

    /** <dl>
     * <dt><b>Input:</b></dt>
     * <dd>ALARM</dd>
     * </dl> */
    @Param(dataTypes = Uri.class, type = Param.Type.INPUT)
    private static final String EXTRA_ICON_URI = ID + ".ICON_URI";

    /** <dl>
     * <dt><b>Input:</b></dt>
     * <dd>ALARM</dd>
     * </dl> */
    @Param(dataTypes = CharSequence.class, type = Param.Type.INPUT)
    private static final String EXTRA_TITLE = ID + ".TITLE";

    /** <dl>
     * <dt><b>Input:</b></dt>
     * <dd>ALARM</dd>
     * </dl> */
    @Param(dataTypes = Intent.class, required = true, type = Param.Type.INPUT)
    private static final String EXTRA_PLAYER_SERVICE_INTENT = ID + ".PLAYER_SERVICE_INTENT";

    /** To cancel alarm.
     *
     * @see IntentBuilder#newAlarmTerminator(Context) */
    private static final String ACTION_CANCEL_ALARM = ID + ".CANCEL_ALARM";

    /** {@inheritDoc} */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Alarm and cancel commands return not-sticky; anything else, including a null intent from
        // a restart, is left to the base service.
        int result = START_NOT_STICKY;
        if (intent == null)
            result = super.onStartCommand(intent, flags, startId);
        else {
            String action = intent.getAction();
            if (ACTION_ALARM.equals(action))
                executeCommand(new Alarm(intent, flags, startId));
            else if (ACTION_CANCEL_ALARM.equals(action)) {
                // Cancel only reaches an alarm while its run() is between setting and clearing
                // this reference; otherwise the command is dropped, and the service (which this
                // command may have created) stops.
                Alarm alarm = this.alarm.get();
                if (alarm != null)
                    alarm.cancel();
                else
                    stopSelf(startId);
            } else
                result = super.onStartCommand(intent, flags, startId);
        } /* end if */

        return result;
    }/* #onStartCommand() */

    /** The alarm currently running, if any. */
    private final AtomicReference<Alarm> alarm = new AtomicReference<>();

    /** @see AlarmService#EXTRA_TITLE
     * @see AlarmService#EXTRA_ICON_URI
     * @see AlarmService#EXTRA_PLAYER_SERVICE_INTENT */
    private class Alarm extends CommandHandler {

        /** Identifier of this handler. */
        private static final String ID = "c62d5703-e00b77d8-4157f066-dcf5f5aa.Alarm";

        /** @see #showNotificationAndAlarmActivity(boolean) */
        private static final String NOTIFICATION_TAG = ID;

        /** @see #run() */
        private final AtomicReference<Bitmap> bmpLargeIcon = new AtomicReference<>();

        /** @see #fetchLogo() */
        private DataSource<CloseableReference<CloseableImage>> iconDataSource;

        /** For alarm sound.
         *
         * @see #playSound()
         * @see #stopSound() */
        private MediaPlayer mediaPlayer;

        /**
         * Constructor.
         *
         * @param intent
         *         the intent for everything.
         * @param flags
         *         the flags for handling on-going works.
         * @param startId
         *         the start identifier for handling on-going works.
         */
        public Alarm(final Intent intent, final int flags, final int startId) {
            super(intent, flags, startId);
        }

        /** {@inheritDoc} */
        @Override
        public void run() {
            Log.i("RUY_28F9AB10_44", ID + " -> " + "run()");

            try {
                /* Mark that there is an alarm at the moment; one still ringing gives way to it. */
                final Alarm previous = AlarmService.this.alarm.getAndSet(this);
                if (previous != null)
                    previous.cancel();

                /* Set max volume for alarm. */
                AudioEffects.setMaxVolume(AlarmService.this.getContext(), AudioManager.STREAM_MUSIC);

                /* Fetch the large icon. */
                fetchLogo();

                /* First, show notification & AlarmActivity. */
                showNotificationAndAlarmActivity(true);

                /* And, start the sound. */
                playSound();

                final long startTime = System.currentTimeMillis();
                boolean showedAgainWithNewIcon = false;
                /* Keep running until cancelled, showing the notification again once the icon arrives.
                 * For safety, automatically stop after 5 minutes. */
                while (!isInterrupted()
                        && !isCancelled()
                        && Math.abs(System.currentTimeMillis() - startTime) <= 300_000L) {
                    try {
                        Thread.sleep(50L);
                        // The notification is first shown with the launcher icon; once the fetched
                        // logo arrives it is rebuilt once with that bitmap. The activity is not
                        // restarted the second time.
                        if (!showedAgainWithNewIcon && bmpLargeIcon.get() != null) {
                            showNotificationAndAlarmActivity(false);
                            showedAgainWithNewIcon = true;
                        }
                    } catch (InterruptedException e) {
                        Log.e("RUY_28F9AB10_44", e.getMessage(), e);
                        // An interrupt during sleep is treated as cancellation; the finally block
                        // still runs cleanup.
                        cancel();
                        return;
                    }
                } /* end while() */
            } catch (Throwable e) {
                Log.e("RUY_28F9AB10_44", e.getMessage(), e);
            } finally {
                // The data source is closed and the icon copy recycled before the notification is
                // removed. The reference is cleared before recycling so the loop cannot see a
                // recycled bitmap.
                Run.run(() -> {
                    /* Close the data source. */
                    if (iconDataSource != null)
                        iconDataSource.close();
                    /* Recycle the icon. */
                    Bitmap bmp = bmpLargeIcon.get();
                    bmpLargeIcon.set(null);
                    if (bmp != null)
                        bmp.recycle();
                });
                /* Cancel everything (the notification only if no alarm took over from this one). */
                stopSound();
                if (AlarmService.this.alarm.get() == this)
                    cancelNotification();
                // Cleared last so a cancel command received during cleanup still finds this alarm.
                AlarmService.this.alarm.compareAndSet(this, null);
                /* Post Pending Intent(s) if any. */
                if (isFinished())
                    sendPostPendingIntents();
            }
        }/* #run() */

        /** @param showAlarmActivity {@code true} to show {@link AlarmActivity}. */
        private void showNotificationAndAlarmActivity(final boolean showAlarmActivity) {
            final Bitmap bmpLogo = bmpLargeIcon.get();
            Bitmap tmpLogo = null;
            if (bmpLogo == null) {
                final Resources res = AlarmService.this.getResources();
                // Fallback large icon decoded per call; it is recycled in the finally below once
                // the notification is built.
                tmpLogo = BitmapFactory.decodeResource(res, R.mipmap.ic_launcher);
            }
            final CharSequence title = getIntent().getCharSequenceExtra(EXTRA_TITLE);

            // Dismissing the notification sends the cancel command, stopping sound and loop.
            PendingIntent pi = AlarmService.IntentBuilder.newAlarmTerminator(AlarmService.this.getContext())
                    .buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            /* An explicit intent to AlarmActivity. */
            ActivityWithFragments.IntentBuilder builder = new ActivityWithFragments.IntentBuilder(AlarmService.this.getContext(), AlarmActivity.class)
                    .makeRestartTask();
            // These keys must match what AlarmActivity reads. The icon URI and player intent are
            // forwarded as given; either may be null except the player intent, which is declared
            // required.
            builder.getIntent().putExtra("e19577fb-92790b12-ebfe2acd-09b793bb.AlarmActivity.ID", getIntent().getStringExtra(EXTRA_ID))
                    .putExtra("e19577fb-92790b12-ebfe2acd-09b793bb.AlarmActivity.ALARM_MESSAGE", title)
                    .putExtra("e19577fb-92790b12-ebfe2acd-09b793bb.AlarmActivity.LOGO_URI", (Uri) getIntent().getParcelableExtra(EXTRA_ICON_URI))
                    .putExtra("e19577fb-92790b12-ebfe2acd-09b793bb.AlarmActivity.PLAYER_SERVICE_INTENT", (Intent) getIntent().getParcelableExtra(EXTRA_PLAYER_SERVICE_INTENT));
            if (showAlarmActivity)
                builder.start();
            /* Need to convert the Intent into PendingIntent, because Notification requires one. */
            PendingIntent piToActivity = PendingIntent.getActivity(AlarmService.this.getContext(), 0, builder.build(), PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationManager notifMan = (NotificationManager) AlarmService.this.getSystemService(Context.NOTIFICATION_SERVICE);

            try {
                // Create the channel for the notification
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Low importance plus low priority keeps the notification quiet; the audible
                    // part is the looping MediaPlayer, not the notification.
                    int importance = NotificationManager.IMPORTANCE_LOW;
                    NotificationChannel notificationChannel = new NotificationChannel(
                            NOTIFICATION_CHANNEL_ID, AlarmService.this.getString(R.string.app_name), importance);

                    // Set the created channel to the NotificationManager
                    notifMan.createNotificationChannel(notificationChannel);
                }

                // Create the notification
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(AlarmService.this.getContext(), NOTIFICATION_CHANNEL_ID)
                        .setTicker(title)
                        .setContentTitle(AlarmService.this.getString(R.string.app_name))
                        .setContentText(title)
                        .setSmallIcon(R.drawable.ic__stat__main)/* Must set small icon here. */
                        .setLargeIcon((bmpLogo != null) ? bmpLogo : tmpLogo)
                        .setWhen(System.currentTimeMillis())
                        .setCategory(NotificationCompat.CATEGORY_ALARM)
                        .setPriority(NotificationCompat.PRIORITY_LOW)
                        .setContentIntent(piToActivity)
                        .setDeleteIntent(pi)
                        .setAutoCancel(true)
                        .setShowWhen(false)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                // Show it to the user
                AlarmService.this.startForeground(Constants.NOTIFICATION_ID_ALARM, notificationBuilder.build());
            } finally {
                if (tmpLogo != null)
                    tmpLogo.recycle();
            }

        }/* #showNotificationAndAlarmActivity() */

        /** Fetches logo.
         *
         * @see Fresco#getImagePipeline() */
        private void fetchLogo() {
            final Uri logoUri = getIntent().getParcelableExtra(EXTRA_ICON_URI);
            if (logoUri != null) {
                final Resources res = AlarmService.this.getResources();
                int logoSize = res.getDimensionPixelSize(R.dimen.notification__large_icon__size);
                ImageRequest req = ImageRequestBuilder.newBuilderWithSource(logoUri)
                        .setResizeOptions(new ResizeOptions(logoSize, logoSize))
                        .build();
                // Fetch is asynchronous; results land on the caller-thread executor, so
                // bmpLargeIcon is an atomic reference read from the run loop.
                iconDataSource = Fresco.getImagePipeline().fetchDecodedImage(req, null);
                iconDataSource.subscribe(new BaseBitmapDataSubscriber() {
                    /** {@inheritDoc} */
                    @Override
                    public void onNewResultImpl(final Bitmap bmp) {
                        try {
                            if (!Alarm.this.isFinished() && !Alarm.this.isCancelled() && bmp != null)
                                bmpLargeIcon.set(bmp.copy(bmp.getConfig(), false));
                        } finally {
                            // Both callbacks null the field before closing, so the finally block
                            // in run() does not close the same source twice.
                            final DataSource<CloseableReference<CloseableImage>> ds = iconDataSource;
                            iconDataSource = null;
                            if (ds != null)
                                Run.run(ds::close);
                        }
                    }/* #onNewResultImpl() */

                    /** {@inheritDoc} */
                    @Override
                    public void onFailureImpl(final DataSource dataSource) {
                        final DataSource<CloseableReference<CloseableImage>> ds = iconDataSource;
                        iconDataSource = null;
                        /* Close the data source. */
                        if (ds != null)
                            Run.run(ds::close);
                    }/* #onFailureImpl() */
                }, CallerThreadExecutor.getInstance());
            } /* end if */
        }/* #fetchLogo() */

        private void cancelNotification() {
            AlarmService.this.stopForeground(true);
        }

        /** Plays the default alarm ringtone, looping, in the music stream. */
        private void playSound() throws IOException {
            // The player is prepared asynchronously, after the prepared listener is set; no default
            // alarm ringtone (null) makes setDataSource throw, caught by run()'s outer catch.
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(AlarmService.this.getContext(), RingtoneManager.getActualDefaultRingtoneUri(AlarmService.this.getContext(), RingtoneManager.TYPE_ALARM));
            mediaPlayer.setOnPreparedListener(mp -> {
                try {
                    // Plays on STREAM_MUSIC, the stream raised to maximum volume in run().
                    mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mp.setLooping(true);
                    mp.start();
                } catch (Throwable t) {
                    Log.e("RUY_28F9AB10_44", t.getMessage(), t);
                }
            });
            mediaPlayer.prepareAsync();
        }/* playSound() */

        /** @see #playSound() */
        private void stopSound() {
            try {
                final MediaPlayer mp = mediaPlayer;
                // Cleared before release so a second stopSound() is a no-op.
                mediaPlayer = null;
                if (mp != null)
                    mp.release();
            } catch (Throwable t) {
                Log.e("RUY_28F9AB10_44", t.getMessage(), t);
            }
        }/* #stopSound() */

    }/* class Alarm */

    public static class IntentBuilder extends WakeLockService.IntentBuilder {

        /** @return new instance of {@link IntentBuilder} to start an alarm. */
        public static IntentBuilder newAlarm(final Context context) {
            return new IntentBuilder(context, ACTION_ALARM, null);
        }/* #newAlarm() */

        /** @return new instance of {@link IntentBuilder} to send cancel command. */
        public static IntentBuilder newAlarmTerminator(final Context context) {
            return new IntentBuilder(context, ACTION_CANCEL_ALARM, null);
        }/* #newAlarmTerminator() */

        /**
         * Constructor.
         *
         * @param context
         *         the context for the super constructor.
         * @param action
         *         the action for the super constructor.
         * @param data
         *         the data for the super constructor.
         */
        private IntentBuilder(final Context context, final String action, final Uri data) {
            super(context, AlarmService.class, action, data);
            // Builds a distinct data URI per PendingIntent so intents differing only by extras are
            // not merged by the system.
            setAutoBuildUriForPendingIntent(true);
        }

        public <T extends IntentBuilder> T setId(String id) {
            getIntent().putExtra(EXTRA_ID, id);
            // Unchecked cast lets subclasses chain; the caller picks T.
            return (T) this;
        }

        public <T extends IntentBuilder> T setIconUri(Uri uri) {
            getIntent().putExtra(EXTRA_ICON_URI, uri);
            return (T) this;
        }

        public <T extends IntentBuilder> T setTitle(CharSequence title) {
            getIntent().putExtra(EXTRA_TITLE, title);
            return (T) this;
        }

        public <T extends IntentBuilder> T setPlayerServiceIntent(Intent intent) {
            getIntent().putExtra(EXTRA_PLAYER_SERVICE_INTENT, intent);
            return (T) this;
        }

    }/* class IntentBuilder */

}/* class AlarmService */
