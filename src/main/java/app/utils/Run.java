package app.utils;

import android.util.Log;

/**
 * Helper class to run code blocks without try/catch everywhere.
 *
 */
public final class Run {

    /**
     * A piece of code to be run and throws no exception.
     * <p>For each method <tt>run()</tt> none catches <tt>Throwable</tt> object, this method does it.
     * In addition, it log an error if the piece of code throws exception.</p>
     * <p>This method actually calls {@link Runnable#run()} so despite the method name, it runs on the
     * current thread.</p>
     *
     * @param job the job to be run.
     * @return the throwable if any error occurs, {@code null} means everything is fine.
     */
    public static Throwable run(final Runnable job) {
        // Null means the job finished without throwing.
        Throwable result = null;
        try {
            job.run();
        } catch (final Throwable t) {
            result = t;
            // The message may be null; the throwable is still logged with its stack trace.
            Log.e("RUY_28F9AB10_44", t.getMessage(), t);
        }

        return result;
    }// run()

    private Run() {
    }// prevents instantiation

}// class Run
