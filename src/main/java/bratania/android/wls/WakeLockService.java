package bratania.android.wls;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import bratania.android.res.intents.ServiceBuilder;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;
import bratania.android.underdogs.Param;

/**
 * A {@link Service} that runs its commands on worker threads, several at a time, holding a partial wake lock while any
 * runs, and stops itself when all have finished.
 * <p>Subclasses handle their actions in {@link #onStartCommand(Intent, int, int)} with
 * {@link #executeCommand(Runnable)}, and leave the others (and a {@code null} intent) to this class.</p>
 * <p>Clients that bind to it get an {@link IWakeLockService}: its listeners are told state {@code -2} (busy) when
 * commands start, {@code -1} (idle) when all have finished, and the messages that the subclass sends
 * ({@link #sendMessageToListeners(Message)}); clients read the values that it publishes
 * ({@link #setBundleValue(String, Bundle)}).</p>
 * <p>Needs permission {@link android.Manifest.permission#WAKE_LOCK}.</p>
 */
public class WakeLockService extends Service {

    private static final String TAG = "WLS::AA65E7A2::12.16.0";
    /**
     * Prefix of this class's extra keys, and the tag of its wake lock.
     */
    private static final String ID = "4c470c59-48c7-4d3b-b9a5-726baad3e29e.WakeLockService";

    /**
     * The state while no command runs.
     */
    private static final int STATE_IDLE = -1;
    /**
     * The state while commands run.
     */
    private static final int STATE_BUSY = -2;

    /**
     * Written by {@link IntentBuilder#addPostPendingIntents(PendingIntent...)}, sent by
     * {@link #sendPostPendingIntents(Intent)}.
     */
    @Param(type = Param.Type.INPUT,
            dataTypes = PendingIntent[].class)
    private static final String EXTRA_POST_PENDING_INTENTS = ID + ".POST_PENDING_INTENTS";

    /**
     * Cached pool: each command takes an idle or new thread, so commands run at the same time with
     * no upper limit.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * onCommandFinished() is posted here so that commandCount is changed on the main thread only.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Commands that have not finished. Changed on the main thread only, as onStartCommand() runs there.
     */
    private int commandCount;
    /**
     * Created by the first command that needs it, then reused; stays null if shouldUseWakeLock()
     * returns false.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Volatile: written on the main thread, read by binder calls on other threads.
     */
    private volatile int state = STATE_IDLE;
    private final RemoteCallbackList<IWakeLockServiceEventListener> listeners = new RemoteCallbackList<>();
    /**
     * Concurrent because clients read it from binder threads while the subclass writes it.
     */
    private final Map<String, Bundle> bundleValues = new ConcurrentHashMap<>();

    private final IWakeLockService.Stub binder = new IWakeLockService.Stub() {

        @Override
        public void registerEventListener(IWakeLockServiceEventListener listener) throws RemoteException {
            // register() returns false for a listener already registered or after kill(); only a
            // newly registered one is told the current state.
            if (listener != null && listeners.register(listener))
                listener.onStateChanged(state);
        }

        @Override
        public void unregisterEventListener(IWakeLockServiceEventListener listener) {
            if (listener != null) listeners.unregister(listener);
        }

        @Override
        public Bundle getBundleValue(String key) {
            // ConcurrentHashMap rejects null keys, so a null key is answered with null.
            return key != null ? bundleValues.get(key) : null;
        }

    };

    /**
     * Acquires a partial wake lock that is released after the timeout.
     *
     * @param tag       the lock's tag, for the system's reports.
     * @param timeoutMs how long to hold it.
     */
    @NonNull
    public static PowerManager.WakeLock acquirePartialWakeLock(@NonNull Context context, @NonNull String tag, long timeoutMs) {
        final PowerManager.WakeLock result = newPartialWakeLock(context, tag);
        // Released by the system once timeoutMs has passed, unless the caller releases it first.
        result.acquire(timeoutMs);
        return result;
    }//acquirePartialWakeLock()

    @NonNull
    private static PowerManager.WakeLock newPartialWakeLock(@NonNull Context context, @NonNull String tag) {
        final PowerManager.WakeLock result = ((PowerManager) context.getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
        // Not reference counted: a single release() frees it, whatever the number of acquire()
        // calls.
        result.setReferenceCounted(false);
        return result;
    }//newPartialWakeLock()

    /**
     * Sends the pending intents that {@link IntentBuilder#addPostPendingIntents(PendingIntent...)} added to the
     * intent; a cancelled one is logged and skipped.
     */
    protected static void sendPostPendingIntents(@Nullable Intent intent) {
        // A null intent, or one without the extra, sends nothing.
        final Parcelable[] pendingIntents = intent != null ? intent.getParcelableArrayExtra(EXTRA_POST_PENDING_INTENTS) : null;
        if (pendingIntents == null) return;
        for (Parcelable pendingIntent : pendingIntents) {
            // The cast holds because only addPostPendingIntents() writes this extra, with
            // PendingIntent elements; one failed send does not stop the rest.
            try {
                ((PendingIntent) pendingIntent).send();
            } catch (PendingIntent.CanceledException e) {
                Log.e(TAG, ID + "#sendPostPendingIntents() >> cancelled: " + pendingIntent, e);
            }
        }
    }//sendPostPendingIntents()

    @NonNull
    public Context getContext() {
        return this;
    }//getContext()

    /**
     * @return {@code true} (the default) to hold a partial wake lock while commands run.
     */
    protected boolean shouldUseWakeLock() {
        return true;
    }//shouldUseWakeLock()

    /**
     * Handles a {@code null} intent and actions that the subclass does not know: stops the service if no command
     * runs.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is not logged; both cases end the same way.
        if (intent != null) Log.e(TAG, ID + "#onStartCommand() >> unknown action: " + intent.getAction());
        // Counts commands rather than starts: the service stays while any command still runs.
        stopSelfIfIdle(startId);
        // Not restarted after the process is killed; commands not yet finished are lost.
        return START_NOT_STICKY;
    }//onStartCommand()

    /**
     * Stops the service if no command runs; call it on the main thread.
     */
    protected void stopSelfIfIdle(int startId) {
        // stopSelf(startId) also keeps the service when a later start has arrived.
        if (commandCount == 0) stopSelf(startId);
    }//stopSelfIfIdle()

    /**
     * Runs the command on a worker thread; call it on the main thread. A {@link CommandHandler} is marked finished
     * when its {@code run()} returns. When no command is left, the service stops itself.
     */
    protected void executeCommand(@NonNull final Runnable command) {
        // Only the first command of a busy period acquires the lock and reports BUSY. E.g. three
        // commands raise the count 0→1→2→3 with a single acquire().
        if (commandCount++ == 0) {
            if (shouldUseWakeLock()) {
                if (wakeLock == null) wakeLock = newPartialWakeLock(this, ID);
                // No timeout: held until the last command finishes or onDestroy() runs.
                wakeLock.acquire();
            }
            setState(STATE_BUSY);
        }
        executor.execute(() -> {
            try {
                command.run();
            } catch (Throwable t) {
                Log.e(TAG, t.getMessage(), t);
            } finally {
                // Marked finished even when run() threw.
                if (command instanceof CommandHandler) ((CommandHandler) command).finish();
                // Posted, not called: commandCount is changed on the main thread only.
                mainHandler.post(this::onCommandFinished);
            }
        });
    }//executeCommand()

    private void onCommandFinished() {
        // E.g. the count falls 3→2→1→0; only the command that brings it to 0 releases the lock and
        // stops the service.
        if (--commandCount > 0) return;
        if (wakeLock != null) wakeLock.release();
        setState(STATE_IDLE);
        // No start id is needed: any start that queued a command raised commandCount first, on
        // this same thread.
        stopSelf();
    }//onCommandFinished()

    /**
     * Tells the listeners the new state, if it changed.
     */
    private void setState(int newState) {
        // A repeated state is not broadcast again.
        if (state == newState) return;
        state = newState;
        broadcast(listener -> listener.onStateChanged(newState));
    }//setState()

    /**
     * Publishes a value that clients read with {@link IWakeLockService#getBundleValue(String)}.
     *
     * @param value the value, or {@code null} to remove it.
     */
    protected void setBundleValue(@NonNull String key, @Nullable Bundle value) {
        if (value != null) bundleValues.put(key, value);
        else bundleValues.remove(key);
    }//setBundleValue()

    protected void sendMessageToListeners(@NonNull Message msg) {
        broadcast(listener -> listener.onMessage(msg));
    }//sendMessageToListeners()

    private interface ListenerCall {
        void call(IWakeLockServiceEventListener listener) throws RemoteException;
    }

    private void broadcast(@NonNull ListenerCall call) {
        // beginBroadcast() cannot be nested; the lock keeps broadcasts from different threads
        // apart.
        synchronized (listeners) {
            for (int i = listeners.beginBroadcast() - 1; i >= 0; i--) {
                try {
                    call.call(listeners.getBroadcastItem(i));
                } catch (Throwable t) {
                    Log.e(TAG, t.getMessage(), t);
                }
            }
            // Must be called once per beginBroadcast(), whatever the calls did, or the next
            // broadcast fails.
            listeners.finishBroadcast();
        }
    }//broadcast()

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }//onBind()

    /**
     * Interrupts the commands that still run, and releases the wake lock.
     */
    @Override
    public void onDestroy() {
        // Interrupts running commands; they can see it through CommandHandler.isInterrupted().
        executor.shutdownNow();
        if (wakeLock != null) wakeLock.release();
        // Unregisters every listener; later register() calls return false.
        listeners.kill();
        super.onDestroy();
    }//onDestroy()

    /**
     * Builds the intents of a {@link WakeLockService}.
     */
    public static class IntentBuilder extends ServiceBuilder {

        /**
         * @param data the intent's data, or {@code null}.
         */
        public IntentBuilder(@NonNull Context context, @NonNull Class<? extends Service> cls,
                             @Nullable String action, @Nullable Uri data) {
            super(context, new Intent(context, cls).setAction(action).setData(data));
        }//IntentBuilder()

        /**
         * Adds pending intents that the service sends after the command has done its work.
         */
        @NonNull
        public <T extends IntentBuilder> T addPostPendingIntents(@NonNull PendingIntent... pendingIntents) {
            // Appends to the pending intents of earlier calls rather than replacing them. E.g. 2
            // stored plus 3 given make an array of 5, old ones first.
            final Parcelable[] current = getIntent().getParcelableArrayExtra(EXTRA_POST_PENDING_INTENTS);
            final Parcelable[] result;
            // On the first call the given array itself is stored.
            if (current == null) result = pendingIntents;
            else {
                result = Arrays.copyOf(current, current.length + pendingIntents.length);
                System.arraycopy(pendingIntents, 0, result, current.length, pendingIntents.length);
            }
            getIntent().putExtra(EXTRA_POST_PENDING_INTENTS, result);
            //noinspection unchecked
            return (T) this;
        }//addPostPendingIntents()

    }//IntentBuilder

}
