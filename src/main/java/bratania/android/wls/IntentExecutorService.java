package bratania.android.wls;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Param;

/**
 * A {@link android.app.Service} that executes any {@link Intent}, with a wake-lock acquired. It helps to do the work in
 * the target component safely.
 * <p>Suppose that we have a {@link android.app.Service} {@code Q}, nobody owns Wake-Lock, and {@code Q} needs to send
 * an {@code Intent} to component {@code R} to do some work safely, we can just run {@code R} via {@link Intent} like
 * this:
 * <ol>
 * <li>Q send an Intent to {@code IntentExecutorService} to run the Intent targeted at {@code R}, which will make a good
 * wake-lock in {@code IntentExecutorService.onStartCommand()} and execute the target Intent.</li>
 * <li>{@link IntentExecutorService} will hold the wake-lock until it send the Intent.</li>
 * </ol>
 * <p/>
 * <h1>How to use</h1>
 * Use the embedded {@link IntentExecutorService.IntentBuilder} to build the intent.
 *
 */
public class IntentExecutorService extends WakeLockService {

    private final static String CLASSNAME = IntentExecutorService.class.getName();
    public static final String ACTION_EXECUTE_INTENT = CLASSNAME + ".EXECUTE_INTENT";

    @Param(type = Param.Type.INPUT,
            required = true,
            dataTypes = Intent.class)
    public static final String EXTRA_TARGET_INTENT = CLASSNAME + ".TARGET_INTENT";
    @Param(type = Param.Type.INPUT,
            required = true,
            dataTypes = IntentType.class)
    public static final String EXTRA_INTENT_TYPE = CLASSNAME + ".INTENT_TYPE";
    @Param(type = Param.Type.INPUT,
            required = true,
            dataTypes = String.class)
    public static final String EXTRA_SIGNATURE = CLASSNAME + ".SIGNATURE";

    /**
     * Selects which Context method IntentExecutor uses to deliver the target intent.
     */
    public static enum IntentType {
        ACTIVITY,
        BROADCAST,
        SERVICE
    }

    /**
     * Executes the target intent.
     */
    private class IntentExecutor extends CommandHandler {

        @NonNull
        private final Intent targetIntent;
        @NonNull
        private final IntentType intentType;

        /**
         * @param intent a not-null {@link Intent}.
         */
        public IntentExecutor(final @NonNull Intent intent, final int flags, final int startId) {
            super(intent, flags, startId);
            // Both extras are read once at construction, on the thread that calls
            // onStartCommand(), before run() executes.
            targetIntent = intent.getParcelableExtra(EXTRA_TARGET_INTENT);
            intentType = (IntentType) intent.getSerializableExtra(EXTRA_INTENT_TYPE);
        }

        @Override
        public void run() {
            try {
                // A missing EXTRA_INTENT_TYPE leaves intentType null, which makes this switch
                // throw; the catch below logs it and the post pending intents are not sent.
                switch (intentType) {
                    case ACTIVITY:
                        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from
                        // a Service context, which has no task of its own.
                        IntentExecutorService.this.startActivity(targetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        break;
                    case SERVICE:
                        IntentExecutorService.this.startService(targetIntent);
                        break;
                    case BROADCAST:
                        IntentExecutorService.this.sendBroadcast(targetIntent);
                        break;
                }
                // Sent only after the target intent has been delivered without throwing.
                sendPostPendingIntents();
            } catch (Throwable t) {
                Log.e("WLS::AA65E7A2::12.16.0", t.getMessage(), t);
            }
        }

    }// IntentExecutor

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, which the system can pass on restart, is left to WakeLockService.
        if (intent == null) return super.onStartCommand(intent, flags, startId);
        if (ACTION_EXECUTE_INTENT.equals(intent.getAction())) {
            executeCommand(new IntentExecutor(intent, flags, startId));
            // Once handled, the command is not redelivered if the process is killed.
            return START_NOT_STICKY;
        }
        return super.onStartCommand(intent, flags, startId);
    }// onStartCommand()

    public static class IntentBuilder extends WakeLockService.IntentBuilder {

        public IntentBuilder(final @NonNull Context context, final @NonNull Object signature) {
            super(context, IntentExecutorService.class, ACTION_EXECUTE_INTENT, null);
            // The automatic URI keeps PendingIntents built from different IntentBuilders from
            // being treated as equal and overwriting one another.
            setAutoBuildUriForPendingIntent(true);
            setSignature(signature);
        }

        @NonNull
        public <T extends IntentBuilder> T setTargetIntent(final @NonNull Intent targetIntent) {
            getIntent().putExtra(EXTRA_TARGET_INTENT, targetIntent);
            //noinspection unchecked
            return (T) this;
        }// setTargetIntent()

        @NonNull
        public <T extends IntentBuilder> T setIntentType(final @NonNull IntentType intentType) {
            getIntent().putExtra(EXTRA_INTENT_TYPE, intentType);
            //noinspection unchecked
            return (T) this;
        }// setIntentType()

        @NonNull
        public <T extends IntentBuilder> T setTargetIntent(final @NonNull Intent targetIntent, final @NonNull IntentType intentType) {
            // Sets the target intent, then the intent type, on the same underlying Intent.
            return this.<T>setTargetIntent(targetIntent).setIntentType(intentType);
        }

        @NonNull
        public final <T extends IntentBuilder> T setSignature(final @NonNull Object signature) {
            // The signature is stored as its toString() value, so any object with a stable string
            // form can serve.
            getIntent().putExtra(EXTRA_SIGNATURE, signature.toString());
            //noinspection unchecked
            return (T) this;
        }

    }// IntentBuilder

}
