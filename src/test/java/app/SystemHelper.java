package app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.IJobCallback;
import android.app.job.IJobService;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Looper;
import android.os.RemoteException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * Plays the system's part under Robolectric, for the start and the tests. Robolectric only records
 * what the app asks of the system (started activities and services, bindings, pending intents,
 * alarms, jobs): this helper brings up what the app started, hands a bound service its binder, fires
 * alarms whose time has come, runs jobs and idles the main looper.
 */
public final class SystemHelper {

    private static Application servicesOwner;
    /**
     * Keyed by class name, so each service class has at most one running instance. Insertion order
     * lets endProcess destroy services in the order they were created.
     */
    private static final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * Start ids increase across all services for the whole run, so every start command gets a
     * distinct id.
     */
    private static int lastStartId;
    private static final List<ActivityController<? extends Activity>> activities = new ArrayList<>();

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the tasks of the main looper that are due.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles the main looper, brings up started services and reaps stopped ones until the condition
     * holds, for work that the app does on its own threads.
     *
     * @return whether the condition held before the timeout.
     */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        final long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            idle();
            runStartedServices();
            // The condition is checked before the deadline, so it is tested at least once even
            // with a timeout of 0.
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                // The real sleep gives the app's threads time between checks.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Brings up every service that the app started, in order, then destroys those that stopped.
     */
    public static void runStartedServices() {
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; )
            if (!bindings().bindIntents.remove(intent)) startService(intent);
        reapStoppedServices();
    }

    /**
     * @return the next intent with which the app started a service that the condition accepts, passing over the others
     * (analytics' own, for example), or {@code null}.
     */
    public static Intent nextStartedService(Predicate<Intent> condition) {
        // Intents that the condition rejects are consumed and lost, not put back.
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; )
            if (condition.test(intent)) return intent;
        return null;
    }

    /**
     * Delivers a start command to the service that the intent names, creating it if it does not run.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T startService(Intent intent) {
        final ServiceController<T> controller = (ServiceController<T>) controllerOf(intent);
        // Started again, a (bound) service that stopped itself no longer counts as stopped.
        ReflectionHelpers.setField(shadowOf(controller.get()), "selfStopped", false);
        // Flags 0. Each command gets the next run-wide start id.
        controller.withIntent(intent).startCommand(0, ++lastStartId);
        return controller.get();
    }

    /**
     * Creates the service of the given class if it does not run, and hands its binder to whoever
     * binds to it (with an intent naming the class only, as the app binds).
     */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T serveBinder(Class<T> cls) {
        final Intent intent = new Intent(app(), cls);
        final T service = (T) controllerOf(intent).get();
        // Registers the binder for intents naming just this component, so a bindService that
        // carries other extras or actions would not match.
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        return service;
    }

    /**
     * @return the running service of the given class, or {@code null}.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T runningService(Class<T> cls) {
        // Checks the owner first, so a service of an earlier test's application is never returned.
        checkOwner();
        final ServiceController<? extends Service> controller = services.get(cls.getName());
        return controller == null ? null : (T) controller.get();
    }

    /**
     * Destroys the running services that the app stopped, and those that stopped themselves and are
     * no longer bound.
     */
    public static void reapStoppedServices() {
        checkOwner();
        // Services that the app stopped go first. Self-stopped ones go only once no connection
        // binds them. The keys are copied because destroyService removes from the map.
        for (Intent intent; (intent = shadowOf(app()).getNextStoppedService()) != null; )
            destroyService(intent.getComponent().getClassName());
        for (String name : new ArrayList<>(services.keySet()))
            if (shadowOf(services.get(name).get()).isStoppedBySelf() && !bindings().isBound(name))
                destroyService(name);
    }

    /**
     * Ends the app's process, as at the end of a test: destroys its running services, which
     * interrupts their commands, then waits until no thread runs the app's code, so that no work
     * goes on into the next test's application (Robolectric hands it the next test's providers).
     */
    public static void endProcess() {
        checkOwner();
        for (String name : new ArrayList<>(services.keySet())) destroyService(name);
        activities.clear();
        // Waits at most 30 s, then throws naming a thread that is still in the app's code.
        final long end = System.currentTimeMillis() + 30_000;
        for (Thread thread; (thread = threadInAppCode()) != null; ) {
            if (System.currentTimeMillis() > end)
                throw new IllegalStateException(thread + " goes on running the app's code");
            try {
                // join(10) only waits briefly, because a thread can leave the app's code without
                // ending; the scan is then repeated.
                thread.join(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static Thread threadInAppCode() {
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet())
            if (entry.getKey() != Thread.currentThread())
                for (StackTraceElement element : entry.getValue())
                    if (element.getClassName().matches("(app|bratania|dik|pellarex)\\..*")) return entry.getKey();
        return null;
    }

    /**
     * Brings up the next activity that the app started, once those brought up before that finished are destroyed.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T startNextActivity() {
        // Returns null when no activity has been started since the last call.
        final Intent intent = shadowOf(app()).getNextStartedActivity();
        if (intent == null) return null;
        for (ActivityController<? extends Activity> controller : activities)
            if (controller.get().isFinishing()) controller.pause().stop().destroy();
        activities.removeIf(controller -> controller.get().isDestroyed());
        // setup() takes the new activity through create, start and resume, and makes it visible.
        activities.add(Robolectric.buildActivity(classOf(intent).asSubclass(Activity.class), intent).setup());
        return (T) activities.get(activities.size() - 1).get();
    }

    /**
     * Sends a pending intent as the system would: to its receiver or its service.
     */
    public static void send(PendingIntent pendingIntent) {
        final ShadowPendingIntent shadow = shadowOf(pendingIntent);
        // Works on a copy, so what the receiver or service changes does not alter the pending
        // intent's saved intent.
        final Intent intent = new Intent(shadow.getSavedIntent());
        // A broadcast gets a fresh receiver from its no-argument constructor. Anything else is
        // treated as a service start.
        if (shadow.isBroadcastIntent()) ((BroadcastReceiver) newInstance(intent)).onReceive(app(), intent);
        else startService(intent);
        idle();
    }

    /**
     * Fires, in time order, the alarms set to go off at or before the given time.
     *
     * @return how many alarms fired.
     */
    public static int fireAlarmsDueBy(long time) {
        final ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        int result = 0;
        // Peeking first stops the loop at the first alarm due after the time, which stays
        // scheduled.
        for (ShadowAlarmManager.ScheduledAlarm alarm; (alarm = alarms.peekNextScheduledAlarm()) != null
                && alarm.getTriggerAtMs() <= time; result++) {
            // The alarm is removed before it is sent, so an alarm that its receiver sets again
            // stays scheduled.
            alarms.getNextScheduledAlarm();
            send(alarm.operation);
        }
        return result;
    }

    /**
     * Runs the jobs that the app scheduled, as the system would: starts each through its service's
     * binder and waits until the job has taken all of its work or finished.
     *
     * @return how many jobs ran.
     */
    public static int runJobs() {
        final JobScheduler scheduler = app().getSystemService(JobScheduler.class);
        final JobSchedulerWithWork shadow = Shadow.extract(scheduler);
        int result = 0;
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            // Cancelling first means the next runJobs does not run this job again unless the job
            // schedules itself anew. Jobs scheduled during this loop wait for the next call.
            scheduler.cancel(job.getId());
            runJob(job, shadow.takeWork(job.getId()));
            result++;
        }
        return result;
    }

    private static void runJob(JobInfo job, Queue<JobWorkItem> work) {
        final AtomicBoolean done = new AtomicBoolean();
        final IJobCallback callback = new IJobCallback.Default() {
            @Override
            public void acknowledgeStartMessage(int jobId, boolean ongoing) {
                // ongoing false means onStartJob returned false: the job has already ended.
                if (!ongoing) done.set(true);
            }

            @Override
            public JobWorkItem dequeueWork(int jobId) {
                final JobWorkItem result = work.poll();
                // An empty queue means the job has taken all of its work.
                if (result == null) done.set(true);
                return result;
            }

            @Override
            public boolean completeWork(int jobId, int workId) {
                // Every completed item is accepted.
                return true;
            }

            @Override
            public void jobFinished(int jobId, boolean reschedule) {
                done.set(true);
            }
        };
        final Binder callbackBinder = new Binder();
        // The callback is attached as the binder's local interface, so the job service's calls
        // reach it directly, in this process.
        callbackBinder.attachInterface(callback, IJobCallback.class.getName());
        final Intent intent = new Intent().setComponent(job.getService());
        // Each job gets a fresh service instance outside the services map; it is destroyed once
        // the job is done.
        final ServiceController<? extends Service> controller =
                Robolectric.buildService(classOf(intent).asSubclass(Service.class), intent).create();
        try {
            // Only the job id and its extras are passed through; the other parameters are left
            // null, 0 or false.
            IJobService.Stub.asInterface(controller.get().onBind(intent)).startJob(new JobParameters(callbackBinder,
                    null, job.getId(), job.getExtras(), job.getTransientExtras(), null, 0, false, false, false,
                    null, null, null));
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
        // Fails the run if the job has not finished or emptied its work within 10 s.
        if (!waitFor(done::get, 10_000)) throw new IllegalStateException("job did not finish: " + job);
        controller.destroy();
    }

    /**
     * Lets {@link android.media.MediaPlayer} play every stream as an endless live one, as the device does with its
     * network up; those that {@link #failStream(String)} names fail.
     */
    public static void makeStreamsPlayable() {
        // Duration Integer.MAX_VALUE ms (about 24.8 days) and preparation delay 0, so every stream
        // prepares at once and never ends during a test.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 0));
    }

    /**
     * Makes the stream at the URL fail to open, as an unreachable server does.
     */
    public static void failStream(String url) {
        // The IOException is thrown when a player sets this URL as its data source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("unreachable: " + url));
    }

    private static InstrumentationWithBindings bindings() {
        return Shadow.extract(ShadowInstrumentation.getInstrumentation());
    }

    /**
     * Tells the intents that the app bound to from those that it started (Robolectric records both
     * as started services), and which services are bound (named in robolectric.properties).
     */
    @Implements(Instrumentation.class)
    public static class InstrumentationWithBindings extends ShadowInstrumentation {

        /**
         * The set matches by identity and is synchronized, because the app may bind from its own
         * threads.
         */
        private final Set<Intent> bindIntents = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));
        private final Map<ServiceConnection, String> boundServices = new ConcurrentHashMap<>();

        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            bindIntents.add(intent);
            // Records the class that each connection binds. isBound stays true while any
            // connection to that class remains.
            boundServices.put(connection, intent.getComponent().getClassName());
            return super.bindService(intent, connection, flags);
        }

        @Override
        protected void unbindService(ServiceConnection connection) {
            boundServices.remove(connection);
            super.unbindService(connection);
        }

        boolean isBound(String serviceName) {
            return boundServices.containsValue(serviceName);
        }

    }

    /**
     * Keeps the work that the app enqueues for its jobs, which Robolectric's JobScheduler drops
     * (named in robolectric.properties).
     */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class JobSchedulerWithWork extends ShadowJobScheduler.ShadowJobSchedulerImpl {

        private final Map<Integer, Queue<JobWorkItem>> work = new HashMap<>();

        @Implementation
        @Override
        public synchronized int enqueue(JobInfo job, JobWorkItem item) {
            final int result = super.enqueue(job, item);
            // Work is kept only for enqueues that succeed. The queue is concurrent because the
            // job's thread dequeues from it.
            if (result == JobScheduler.RESULT_SUCCESS)
                work.computeIfAbsent(job.getId(), id -> new ConcurrentLinkedQueue<>()).add(item);
            return result;
        }

        synchronized Queue<JobWorkItem> takeWork(int jobId) {
            // Removing the queue hands each item over only once. The result is null when nothing
            // was enqueued.
            return work.remove(jobId);
        }

    }

    private static ServiceController<? extends Service> controllerOf(Intent intent) {
        // A service that stopped itself before this start is gone: the start creates it again.
        reapStoppedServices();
        final String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> result = services.get(name);
        if (result == null) {
            // Creates the service only if none of that class runs; otherwise the running instance
            // gets the start.
            result = Robolectric.buildService(classOf(intent).asSubclass(Service.class), intent).create();
            services.put(name, result);
        }
        return result;
    }

    private static void destroyService(String name) {
        final ServiceController<? extends Service> controller = services.remove(name);
        if (controller != null) controller.destroy();
    }

    /**
     * Forgets the services of an earlier test's application.
     */
    private static void checkOwner() {
        // Robolectric gives each test a new application, so a different instance means every
        // recorded service belongs to an earlier test.
        if (servicesOwner != app()) {
            servicesOwner = app();
            services.clear();
        }
    }

    private static Class<?> classOf(Intent intent) {
        final ComponentName component = intent.getComponent();
        try {
            return Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(component.toString(), e);
        }
    }

    private static Object newInstance(Intent intent) {
        try {
            return classOf(intent).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(intent.toString(), e);
        }
    }

    private SystemHelper() {
    }

}
