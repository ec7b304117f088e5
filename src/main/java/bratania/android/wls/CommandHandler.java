package bratania.android.wls;

import android.content.Intent;

import bratania.android.underdogs.NonNull;

/**
 * A command, made from an {@link Intent}. {@link WakeLockService#executeCommand(Runnable)} runs it on a worker thread
 * and marks it finished when {@link #run()} returns; it can also be run directly, on any thread.
 * <p>Subclasses are often inner classes of services, so this class declares only the members below: any other name
 * that a subclass uses still refers to its enclosing class.</p>
 */
public abstract class CommandHandler implements Runnable {

    @NonNull
    private final Intent intent;
    /**
     * Volatile because cancel() may be called on any thread while run() polls it on the worker
     * thread.
     */
    private volatile boolean cancelled;
    /**
     * Set on the worker thread by WakeLockService after run() returns, even when run() threw, and
     * read from other threads, hence volatile.
     */
    private volatile boolean finished;

    public CommandHandler(@NonNull Intent intent) {
        this.intent = intent;
    }//CommandHandler()

    /**
     * @param intent  the intent given to {@link android.app.Service#onStartCommand(Intent, int, int)}.
     * @param flags   its flags, not needed here: the service stops itself once all of its commands have finished.
     * @param startId its start id, not needed either.
     */
    public CommandHandler(@NonNull Intent intent, int flags, int startId) {
        // Flags and start id are dropped; the service counts commands instead of start ids.
        this(intent);
    }//CommandHandler()

    @NonNull
    public Intent getIntent() {
        return intent;
    }//getIntent()

    /**
     * Asks the command to stop; {@link #run()} checks {@link #isCancelled()}. It can be called from any thread, more
     * than once.
     */
    public void cancel() {
        cancelled = true;
    }//cancel()

    public boolean isCancelled() {
        return cancelled;
    }//isCancelled()

    /**
     * @return whether the thread that calls this (the one running the command) is interrupted, as when its service is
     * destroyed.
     */
    public boolean isInterrupted() {
        // Looks at the calling thread, so it tells the command's state only when called from
        // inside run().
        return Thread.currentThread().isInterrupted();
    }//isInterrupted()

    public void finish() {
        finished = true;
    }//finish()

    public boolean isFinished() {
        return finished;
    }//isFinished()

    /**
     * Sends the pending intents that the intent's builder added with
     * {@link WakeLockService.IntentBuilder#addPostPendingIntents(android.app.PendingIntent...)}.
     */
    public void sendPostPendingIntents() {
        // Does nothing when the intent carries no pending intents.
        WakeLockService.sendPostPendingIntents(intent);
    }//sendPostPendingIntents()

}
