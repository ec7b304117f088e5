package app.services;

import android.content.Context;

import bratania.android.underdogs.NonNull;
import bratania.android.wls.WakeLockService;

/**
 * Updates the podcasts and their episodes from the web service.
 */
public class PodcastUpdaterService extends WakeLockService {

    private static final String CLASSNAME = PodcastUpdaterService.class.getName();

    public static final String ACTION_UPDATE_ALL_PODCASTS = CLASSNAME + ".UPDATE_ALL_PODCASTS";

    public static class IntentBuilder extends WakeLockService.IntentBuilder {

        @NonNull
        public static IntentBuilder newAllPodcastsUpdater(@NonNull Context context) {
            return new IntentBuilder(context, ACTION_UPDATE_ALL_PODCASTS);
        }

        private IntentBuilder(@NonNull Context context, @NonNull String action) {
            super(context, PodcastUpdaterService.class, action, null);
        }
    }

}
