/*
 * Runs PendingIntent commands as queued work on Android 8 and above. dispatchJob wraps a command
 * in a JobWorkItem and enqueues it under one fixed job id with an override deadline of zero, and
 * below Oreo it sends the command at once. When the system starts the job, onStartJob launches a
 * JobRunner on the AsyncTask thread pool. The runner dequeues items one at a time, sends each
 * command and marks the item complete. onStopJob cancels the runner, which is kept in a field for
 * that purpose.
 */
package bratania.android.wls;

import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.app.job.JobWorkItem;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import bratania.android.underdogs.Api;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Param;

/**
 * {@link JobService} to dispatch {@link PendingIntent}s as enqueued jobs, on {@code SDK} 26 and above.
 *
 */
@Api(level = Build.VERSION_CODES.O)
public final class JobDispatcherService extends JobService {

    private static final String ID = "4c470c59-48c7-4d3b-b9a5-726baad3e29e.JobDispatcherService";

    /**
     * Every enqueued command shares this job id, so all commands land in one job's work queue, and
     * onStartJob rejects any other id.
     */
    public static final int JOB_ID = 38254664;
    /**
     * Used by {@link JobWorkItem}.
     */
    @Param(type = Param.Type.INPUT,
            required = true,
            dataTypes = PendingIntent.class)
    public static final String EXTRA_PENDING_INTENT = ID + ".PENDING_INTENT";
    /**
     * Used by {@link JobWorkItem}.
     */
    public static final String ACTION_DISPATCH_JOB = ID + ".DISPATCH_JOB";

    /**
     * Set by each onStartJob and read by onStopJob, so only the most recent runner can be
     * cancelled.
     */
    private JobRunner jobRunner;

    private final class JobRunner extends AsyncTask<Void, Void, Void> {

        private final JobParameters jobParams;

        public JobRunner(final @NonNull JobParameters jobParams) {
            this.jobParams = jobParams;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Checked between items, so a cancel from onStopJob stops the loop before the next
            // item, while an item already being sent finishes.
            while (!isCancelled()) {
                final JobWorkItem workItem = jobParams.dequeueWork();
                // dequeueWork returns null once the queue is empty, which ends the loop and lets
                // the system finish the job.
                if (workItem == null) {
                    break;
                }

                Intent workIntent = workItem.getIntent();
                String action = workIntent != null ? workIntent.getAction() : null;
                // Items with no intent, another action or no PendingIntent are skipped but are
                // still completed below.
                if (action != null) {
                    switch (action) {
                        case ACTION_DISPATCH_JOB:
                            PendingIntent command = workIntent.getParcelableExtra(EXTRA_PENDING_INTENT);
                            if (command != null) {
                                try {
                                    command.send();
                                } catch (PendingIntent.CanceledException e) {
                                    Log.e("WLS::AA65E7A2::12.16.0",
                                            ID + ": pending intent was cancelled: " + command);
                                }
                            }
                            break;
                    }
                }

                // Each dequeued item is completed, even when its PendingIntent was cancelled, so
                // it is removed from the queue rather than delivered again.
                jobParams.completeWork(workItem);
            }
            return null;
        }

    }// JobRunner

    /**
     * @param context the process's context.
     * @return a {@link JobInfo.Builder}, tied to this {@link JobService}.
     */
    @NonNull
    public static JobInfo.Builder newJobInfoBuilder(final @NonNull Context context) {
        return new JobInfo.Builder(JOB_ID, new ComponentName(context, JobDispatcherService.class));
    }// newJobInfoBuilder()

    /**
     * @return same values as {@link JobScheduler#schedule(JobInfo)}.
     * @see JobInfo
     */
    public static int enqueueJob(final @NonNull Context context, final @NonNull PendingIntent pendingIntent, final @NonNull JobInfo jobInfo) {
        // enqueue is unavailable below Oreo, so failure is returned without logging.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return JobScheduler.RESULT_FAILURE;
        }
        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        int result = jobScheduler.enqueue(jobInfo,
                new JobWorkItem(new Intent(ACTION_DISPATCH_JOB).putExtra(EXTRA_PENDING_INTENT, pendingIntent)));
        // Only failure is logged, and the result is returned either way.
        switch (result) {
            case JobScheduler.RESULT_FAILURE:
                Log.e("WLS::AA65E7A2::12.16.0", ID + "#enqueueJob() failed for: " + pendingIntent);
                break;
        }
        return result;
    }//enqueueJob()

    /**
     * Dispatches a command.
     *
     * @return {@link JobScheduler#RESULT_SUCCESS} if the command is sent (immediately below {@code SDK} 26), or successfully enqueued.
     */
    public static int dispatchJob(final @NonNull Context context, final @NonNull PendingIntent pendingIntent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // setOverrideDeadline(0), with no other constraints, makes the job run as soon as
            // possible.
            return enqueueJob(context, pendingIntent, newJobInfoBuilder(context).setOverrideDeadline(0).build());
        }

        try {
            // Below Oreo there is no job queue, so the command is sent at once.
            pendingIntent.send();
            return JobScheduler.RESULT_SUCCESS;
        } catch (PendingIntent.CanceledException e) {
            Log.e("WLS::AA65E7A2::12.16.0",
                    ID + ": pending intent was cancelled: " + pendingIntent);
            return JobScheduler.RESULT_FAILURE;
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        // Returning false tells the system no work continues for a job id this service does not
        // handle.
        if (params.getJobId() != JobDispatcherService.JOB_ID) {
            Log.e("WLS::AA65E7A2::12.16.0", ID + ": Job ID not supported: " + params.getJobId());
            return false;
        } else {
            // Returning true keeps the job alive while the runner works on another thread.
            jobRunner = new JobRunner(params);
            jobRunner.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return true;
        }
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // One runner handles all enqueued work items, so it is cancelled as a whole.
        jobRunner.cancel(true);
        // Returning true asks the system to reschedule the job, so items not yet dequeued run on a
        // later start.
        return true;
    }

}
