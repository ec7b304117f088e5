/*
 * Moves the music stream volume up or down by one step and shows the system volume panel, in
 * response to intents made by the nested builder. onStartCommand handles the two volume actions
 * itself and passes any other intent, including a null one, to WakeLockService. The adjustment is
 * handed to executeCommand, and this service asks for no wake lock.
 */
package app.services;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;

import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;
import bratania.android.wls.WakeLockService;

/**
 * Raises or lowers the media stream volume, showing the system volume UI.
 */
public class MediaVolumeUpdaterService extends WakeLockService {

    private static final String CLASSNAME = MediaVolumeUpdaterService.class.getName();

    public static final String ACTION_ADJUST_MEDIA_VOLUME_UP = CLASSNAME + ".ADJUST_MEDIA_VOLUME_UP";
    public static final String ACTION_ADJUST_MEDIA_VOLUME_DOWN = CLASSNAME + ".ADJUST_MEDIA_VOLUME_DOWN";

    @Override
    protected boolean shouldUseWakeLock() {
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null)
            return super.onStartCommand(intent, flags, startId);

        final String action = intent.getAction();
        if (ACTION_ADJUST_MEDIA_VOLUME_UP.equals(action) || ACTION_ADJUST_MEDIA_VOLUME_DOWN.equals(action)) {
            // The lambda captures the action and tests it again inside, choosing ADJUST_RAISE for
            // the up action and ADJUST_LOWER otherwise.
            executeCommand(() -> {
                final AudioManager audioMgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                audioMgr.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        ACTION_ADJUST_MEDIA_VOLUME_UP.equals(action) ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER,
                        AudioManager.FLAG_SHOW_UI);
            });
            // Not sticky: if the service is killed, it is not restarted to repeat a volume change.
            return START_NOT_STICKY;
        } else return super.onStartCommand(intent, flags, startId);
    }//onStartCommand()

    public static class IntentBuilder extends WakeLockService.IntentBuilder {

        /**
         * Base data URI for the intents. Each factory appends its action to it, so the raise and
         * lower intents carry different URIs, ending in ADJUST_MEDIA_VOLUME_UP or
         * ADJUST_MEDIA_VOLUME_DOWN.
         */
        private static final Uri DUMMY_URI = new Uri.Builder()
                .authority("com.internetradio.Bangladesh")
                .appendPath(CLASSNAME)
                .build();

        @NonNull
        public static MediaVolumeUpdaterService.IntentBuilder newMediaVolumeRaiser(@NonNull Context context) {
            return new MediaVolumeUpdaterService.IntentBuilder(context,
                    ACTION_ADJUST_MEDIA_VOLUME_UP,
                    DUMMY_URI.buildUpon().appendPath(ACTION_ADJUST_MEDIA_VOLUME_UP).build());
        }//newMediaVolumeRaiser()

        @NonNull
        public static MediaVolumeUpdaterService.IntentBuilder newMediaVolumeLower(@NonNull Context context) {
            return new MediaVolumeUpdaterService.IntentBuilder(context,
                    ACTION_ADJUST_MEDIA_VOLUME_DOWN,
                    DUMMY_URI.buildUpon().appendPath(ACTION_ADJUST_MEDIA_VOLUME_DOWN).build());
        }//newMediaVolumeLower()

        /**
         * The constructor is private, so intents are built only through the two factories, and
         * each factory pairs an action with its own URI.
         */
        private IntentBuilder(@NonNull Context context, @NonNull String action, @Nullable Uri uri) {
            super(context, MediaVolumeUpdaterService.class, action, uri);
        }//IntentBuilder()
        
    }//IntentBuilder
}
