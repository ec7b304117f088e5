package bratania.android.tfp;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Param;
import bratania.android.wls.CommandHandler;
import bratania.android.wls.WakeLockService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Deletes temporary files on a worker thread, then sends its post pending intents. The files are given by their paths,
 * or by their tag: the temporary files of a tag are those in the cache directory whose names start with it, as
 * {@link File#createTempFile(String, String, File) File.createTempFile(tag, suffix, cacheDir)} names them. Build its
 * intents with {@link IntentBuilder}.
 */
public class TempFileCleanerService extends WakeLockService {

    private static final String ID = "0b7b6f0e-5d1a-4f3c-8e2a-9c4d6b1f2a73.TempFileCleanerService";

    private static final String ACTION_CLEAN = ID + ".CLEAN";

    @Param(type = Param.Type.INPUT,
            dataTypes = ArrayList.class)
    private static final String EXTRA_TEMP_FILE_PATHS = ID + ".TEMP_FILE_PATHS";
    @Param(type = Param.Type.INPUT,
            dataTypes = String.class)
    private static final String EXTRA_TEMP_FILE_TAG = ID + ".TEMP_FILE_TAG";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Null intents and other actions are left to the superclass.
        if (intent == null || !ACTION_CLEAN.equals(intent.getAction()))
            return super.onStartCommand(intent, flags, startId);

        executeCommand(new CommandHandler(intent, flags, startId) {

            @Override
            public void run() {
                final List<CharSequence> paths = getIntent().getCharSequenceArrayListExtra(EXTRA_TEMP_FILE_PATHS);
                // Paths are deleted first and one at a time; a missing file is not an error.
                if (paths != null) for (final CharSequence path : paths) delete(new File(path.toString()));

                final String tag = getIntent().getStringExtra(EXTRA_TEMP_FILE_TAG);
                // This is a prefix match, so tag "img" also deletes the files of tag "img2". Only
                // files directly in the cache directory are listed.
                if (tag != null) for (final File file : getCacheDir().listFiles((dir, name) -> name.startsWith(tag)))
                    delete(file);

                // These are sent even when some files could not be deleted, since delete only
                // logs.
                sendPostPendingIntents();
            }

        });
        // A killed cleaning is not redelivered.
        return START_NOT_STICKY;
    }//onStartCommand()

    private static void delete(@NonNull File file) {
        // A file that is already gone counts as deleted; only a file that still exists is logged.
        if (!file.delete() && file.exists())
            Log.e(TempFileCleanerService.class.getSimpleName(), "Could not delete " + file);
    }//delete()

    public static class IntentBuilder extends WakeLockService.IntentBuilder {

        @NonNull
        public static IntentBuilder newCleaner(@NonNull Context context) {
            return new IntentBuilder(context);
        }//newCleaner()

        private IntentBuilder(@NonNull Context context) {
            // The data is the same for every cleaner, so their pending intents differ only by
            // extras and can merge.
            super(context, TempFileCleanerService.class, ACTION_CLEAN, new Uri.Builder().authority(ID).build());
        }//IntentBuilder()

        /**
         * Also deletes the temporary files of the tag.
         */
        @NonNull
        public IntentBuilder setTempFileTag(@NonNull String tag) {
            getIntent().putExtra(EXTRA_TEMP_FILE_TAG, tag);
            return this;
        }//setTempFileTag()

        @NonNull
        public IntentBuilder addTempFilePaths(@NonNull List<CharSequence> paths) {
            ArrayList<CharSequence> all = getIntent().getCharSequenceArrayListExtra(EXTRA_TEMP_FILE_PATHS);
            // The first call finds no list yet.
            if (all == null) all = new ArrayList<>();
            all.addAll(paths);
            getIntent().putCharSequenceArrayListExtra(EXTRA_TEMP_FILE_PATHS, all);
            return this;
        }//addTempFilePaths()

    }//IntentBuilder

}
