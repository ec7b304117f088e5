package bratania.android.simpleprovider.services;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;
import bratania.android.underdogs.Param;
import bratania.android.wls.CommandHandler;
import bratania.android.wls.WakeLockService;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Applies a batch of {@link ContentProviderOperation}s to a provider on a worker thread, then sends the batch's post
 * pending intents. Build its intents with {@link IntentBuilder}.
 */
public class CPOExecutor extends WakeLockService {

    private static final String ID = "8f0c7dd3-8671-464d-982e-fa8d93658938.CPOExecutor";

    private static final String ACTION_APPLY_BATCH = ID + ".APPLY_BATCH";

    @Param(type = Param.Type.INPUT,
            required = true,
            dataTypes = String.class)
    private static final String EXTRA_AUTHORITY = ID + ".AUTHORITY";
    @Param(type = Param.Type.INPUT,
            required = true,
            dataTypes = ArrayList.class)
    private static final String EXTRA_OPERATIONS = ID + ".OPERATIONS";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Null intents and other actions are left to the superclass.
        if (intent == null || !ACTION_APPLY_BATCH.equals(intent.getAction()))
            return super.onStartCommand(intent, flags, startId);

        executeCommand(new CommandHandler(intent, flags, startId) {

            @Override
            public void run() {
                try {
                    getContentResolver().applyBatch(getIntent().getStringExtra(EXTRA_AUTHORITY),
                            getIntent().<ContentProviderOperation>getParcelableArrayListExtra(EXTRA_OPERATIONS));
                    // Only a batch that was applied goes on to its post pending intents.
                    sendPostPendingIntents();
                } catch (Exception e) {
                    // Any failure, including a rolled-back batch, is only logged, and the post
                    // pending intents are not sent.
                    Log.e(CPOExecutor.class.getSimpleName(), e.getMessage(), e);
                }
            }

        });
        // If the process is killed, the command is not redelivered, so a batch that was cut short
        // is not retried.
        return START_NOT_STICKY;
    }//onStartCommand()

    public static class IntentBuilder extends WakeLockService.IntentBuilder {

        /**
         * @param id        an id that tells this batch's pending intents apart from other batches' (for example a
         *                  random UUID), or {@code null} if none is needed.
         * @param authority the authority of the provider that applies the batch.
         */
        @NonNull
        public static IntentBuilder newBatchOperations(@NonNull Context context, @Nullable String id,
                                                       @NonNull String authority) {
            return new IntentBuilder(context, id, authority);
        }//newBatchOperations()

        private IntentBuilder(@NonNull Context context, @Nullable String id, @NonNull String authority) {
            // Pending intents are told apart by data, not extras. A per-batch id in the data keeps
            // two batches from merging. With a null id there is no data, and such batches can
            // merge.
            super(context, CPOExecutor.class, ACTION_APPLY_BATCH,
                    id == null ? null : new Uri.Builder().authority(ID).appendPath(id).build());
            getIntent().putExtra(EXTRA_AUTHORITY, authority)
                    .putParcelableArrayListExtra(EXTRA_OPERATIONS, new ArrayList<ContentProviderOperation>());
        }//IntentBuilder()

        @NonNull
        public IntentBuilder addOperations(@NonNull ContentProviderOperation... operations) {
            // The varargs are copied into an ArrayList because the other overload and the
            // parcelable extra take one.
            return addOperations(new ArrayList<>(Arrays.asList(operations)));
        }//addOperations()

        @NonNull
        public IntentBuilder addOperations(@NonNull ArrayList<ContentProviderOperation> operations) {
            final ArrayList<ContentProviderOperation> all = getIntent().getParcelableArrayListExtra(EXTRA_OPERATIONS);
            all.addAll(operations);
            // The list is put back, so the extra holds the grown list whether or not the get
            // returned the stored object.
            getIntent().putParcelableArrayListExtra(EXTRA_OPERATIONS, all);
            return this;
        }//addOperations()

    }//IntentBuilder

}
