package app.services;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;
import bratania.android.underdogs.Param;
import bratania.android.wls.WakeLockService;

/**
 * Plays radio channels.
 */
public class RadioChannelPlayerService extends WakeLockService {

    private static final String CLASSNAME = RadioChannelPlayerService.class.getName();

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
