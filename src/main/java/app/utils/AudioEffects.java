package app.utils;

import android.content.Context;
import android.media.AudioManager;

public final class AudioEffects {

    /**
     * Sets the volume of the given stream to its maximum, ignoring any error.
     */
    public static void setMaxVolume(final Context context, final int streamType) {
        // Any failure, including a missing audio service, is caught and logged by Run, so callers
        // never see an exception.
        Run.run(new Runnable() {
            public void run() {
                final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                // Flags of 0 change the volume without showing the system volume UI or playing a
                // sound.
                audioManager.setStreamVolume(streamType,
                                             audioManager.getStreamMaxVolume(streamType),
                                             0);
            }
        });
    }

    /**
     * Strength bounds are a 0 to 1000 range; values outside it are not clamped here.
     */
    public static final class BassBoost {
        /**
         * The minimum strength.
         */
        public static final int MIN_STRENGTH = 0;
        /**
         * The maximum strength.
         */
        public static final int MAX_STRENGTH = 1000;

        private BassBoost() {}
    }// class BassBoost

    public static final class Virtualizer {
        /**
         * The minimum strength.
         */
        public static final int MIN_STRENGTH = 0;
        /**
         * The maximum strength.
         */
        public static final int MAX_STRENGTH = 1000;

        private Virtualizer() {}
    }// class Virtualizer

    private AudioEffects() {}
}
