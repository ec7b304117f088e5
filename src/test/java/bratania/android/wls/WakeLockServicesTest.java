/*
 * Exercises the wake-lock services under Robolectric: scheduled commands, the intent executor,
 * notifications, the media volume updater, toasts and the base WakeLockService's lock. Effects are
 * read from the shadows of the device's power, audio and notification services and from recorded
 * broadcasts. Most checks poll with waitFor up to TIMEOUT, since the effects show only once the
 * services have run. RendezvousService is a WakeLockService made for this test to prove that two
 * commands run at once. Helpers at the end send executor intents, collect broadcasts and read the
 * music volume.
 */
package bratania.android.wls;

import static app.SystemHelper.app;
import static app.SystemHelper.runStartedServices;
import static app.SystemHelper.waitFor;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.PowerManager;
import android.widget.Toast;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;

import app.R;
import app.SystemHelper;
import app.services.MediaVolumeUpdaterService;

@RunWith(RobolectricTestRunner.class)
public class WakeLockServicesTest {

    /**
     * In milliseconds, used by waitFor and by the rendezvous barrier.
     */
    private static final int TIMEOUT = 5000;

    /**
     * What the device gives: the permission that the manifest asks for, and a music volume that can go up and down.
     */
    @Before
    public void setUp() {
        shadowOf(app()).grantPermissions(Manifest.permission.WAKE_LOCK);
        audio().setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
    }

    @Test
    public void aScheduledCommandRunsUnderItsWakeLockAndACancelledOneDoesNot() {
        final long now = System.currentTimeMillis();
        final int volume = musicVolume();
        // The raiser fires at now + 1000 under the tag "raiser"; the lower is set for the same
        // moment but cancelled below, so only one alarm should fire.
        CommandReceiver.scheduleCommand(app(), MediaVolumeUpdaterService.IntentBuilder.newMediaVolumeRaiser(app())
                .buildPendingIntent(0, 0), "raiser", now + 1000, 5000);
        final PendingIntent lower = MediaVolumeUpdaterService.IntentBuilder.newMediaVolumeLower(app()).buildPendingIntent(0, 0);
        CommandReceiver.scheduleCommand(app(), lower, "lower", now + 1000, 0);
        CommandReceiver.cancelScheduleForCommand(app(), lower, "lower");

        // fireAlarmsDueBy returns the count of alarms fired up to that time; 1, the raiser, shows
        // that the cancel removed the lower.
        assertEquals(1, SystemHelper.fireAlarmsDueBy(now + 1000));
        // The receiver has taken a wake lock tagged with the command's name and still holds it
        // while the command waits for its job.
        final PowerManager.WakeLock receiverLock = ShadowPowerManager.getLatestWakeLock();
        assertEquals("raiser", shadowOf(receiverLock).getTag());
        assertTrue(receiverLock.isHeld());
        // the command goes through JobDispatcherService's job
        assertEquals(1, SystemHelper.runJobs());
        // Only the raise ran: the volume goes from 5 to 6.
        assertTrue(waitFor(() -> musicVolume() == volume + 1, TIMEOUT));
    }

    @Test
    public void intentExecutorDeliversItsTargetThenItsPostPendingIntents() {
        // Registered before anything is sent, so no broadcast is missed; the list only grows
        // across the three executions.
        final List<String> received = receive("TARGET", "POST");
        final PendingIntent post = PendingIntent.getBroadcast(app(), 0, new Intent("POST"), 0);

        // Target, then post: the count reaches 2.
        execute(new Intent("TARGET"), IntentExecutorService.IntentType.BROADCAST, post, received, 2);
        assertEquals(asList("TARGET", "POST"), received);

        final Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/"));
        // An activity target is started, not broadcast, so only POST is added and the count goes
        // from 2 to 3.
        execute(view, IntentExecutorService.IntentType.ACTIVITY, post, received, 3);
        final Intent started = shadowOf(app()).getNextStartedActivity();
        assertTrue(view.filterEquals(started));
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        final int volume = musicVolume();
        // A service target: POST becomes the fourth entry, and the raise itself shows in the
        // volume.
        execute(MediaVolumeUpdaterService.IntentBuilder.newMediaVolumeRaiser(app()).build(),
                IntentExecutorService.IntentType.SERVICE, post, received, 4);
        assertTrue(waitFor(() -> musicVolume() == volume + 1, TIMEOUT));
    }

    @Test
    public void notifServicePostsAndCancelsNotifications() {
        // One tagged and one untagged notification, with ids 1 and 2, so the cancels below can be
        // told apart.
        NotifService.IntentBuilder.newNotifier(app(), notification(), "tag", 1).start();
        NotifService.IntentBuilder.newNotifier(app(), notification(), 2).start();
        assertTrue(waitFor(() -> notifications().size() == 2, TIMEOUT));

        // Cancels by tag and id, leaving only the untagged id 2.
        NotifService.IntentBuilder.newCanceller(app(), "tag", 1).start();
        assertTrue(waitFor(() -> notifications().size() == 1, TIMEOUT));
        assertNull(notifications().getNotification("tag", 1));

        NotifService.IntentBuilder.newAllCanceller(app()).start();
        assertTrue(waitFor(() -> notifications().size() == 0, TIMEOUT));
    }

    /**
     * Bound, the service is not destroyed when it stops itself: the lock goes when its commands are done.
     */
    @Test
    public void wakeLockServiceReleasesItsLockAndStopsItselfWhenIdle() {
        // serveBinder returns the service instance, whose shadow later shows whether it stopped
        // itself.
        final NotifService service = SystemHelper.serveBinder(NotifService.class);
        // The empty connection only keeps the service bound, so stopping itself does not destroy
        // it.
        app().bindService(new Intent(app(), NotifService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);

        NotifService.IntentBuilder.newNotifier(app(), notification(), 1).start();
        assertTrue(waitFor(() -> shadowOf(service).isStoppedBySelf(), TIMEOUT));
        // With its only command done, the service has released its lock.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void mediaVolumeUpdaterRaisesAndLowersTheVolumeWithoutWakeLock() {
        final int volume = musicVolume();
        MediaVolumeUpdaterService.IntentBuilder.newMediaVolumeRaiser(app()).start();
        assertTrue(waitFor(() -> musicVolume() == volume + 1, TIMEOUT));
        MediaVolumeUpdaterService.IntentBuilder.newMediaVolumeLower(app()).start();
        // Two lowers after one raise: from 5 up to 6, then down to 4, one below the start.
        MediaVolumeUpdaterService.IntentBuilder.newMediaVolumeLower(app()).start();
        assertTrue(waitFor(() -> musicVolume() == volume - 1, TIMEOUT));
        // This service never creates a wake lock, so the shadow has none to return.
        assertNull(ShadowPowerManager.getLatestWakeLock());
    }

    /**
     * Its commands wait for each other, so they pass only if they run at the same time; each notes whether the wake
     * lock is held.
     */
    public static class RendezvousService extends WakeLockService {

        /**
         * Two parties: each command's await returns only when the other one reaches it too. If the
         * commands ran one after the other, the first await would time out after TIMEOUT and
         * throw.
         */
        static final CyclicBarrier barrier = new CyclicBarrier(2);
        /**
         * Static, so it is shared by both starts of the service; concurrent, since the two
         * commands add to it from separate threads.
         */
        static final List<Boolean> lockHeld = new CopyOnWriteArrayList<>();

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            executeCommand(() -> {
                try {
                    barrier.await(TIMEOUT, TimeUnit.MILLISECONDS);
                    // Read after the barrier, so both values are taken while both commands are
                    // running.
                    lockHeld.add(ShadowPowerManager.getLatestWakeLock().isHeld());
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            return START_NOT_STICKY;
        }

    }

    @Test
    public void wakeLockServiceRunsCommandsAtTheSameTimeHoldingItsLock() {
        // Two starts give two commands; the test passes only if they meet at the barrier.
        app().startService(new Intent(app(), RendezvousService.class));
        app().startService(new Intent(app(), RendezvousService.class));
        assertTrue(waitFor(() -> RendezvousService.lockHeld.size() == 2, TIMEOUT));
        // Both commands, running together, saw the lock held.
        assertEquals(asList(true, true), RendezvousService.lockHeld);
    }

    @Test
    public void toastsServiceShowsItsToast() {
        ToastsService.startToShowLongToast(app(), R.string.app_name);
        // The started service runs only when told to; after that, its toast is the latest one.
        runStartedServices();
        assertEquals(app().getString(R.string.app_name), ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void pendingIntentsDifferByContentAndStayEqualWhenBuiltAgain() {
        // FLAG_CANCEL_CURRENT makes a new pending intent for the canceller of id 1.
        final PendingIntent cancellerOf1 = NotifService.IntentBuilder.newCanceller(app(), 1)
                .buildPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT);
        // FLAG_NO_CREATE returns only an existing match, so equality shows that the rebuilt intent
        // matches the first one.
        assertEquals(cancellerOf1, NotifService.IntentBuilder.newCanceller(app(), 1)
                .buildPendingIntent(0, PendingIntent.FLAG_NO_CREATE));
        // A different notification id gives a different pending intent, even with
        // FLAG_UPDATE_CURRENT.
        assertNotEquals(cancellerOf1, NotifService.IntentBuilder.newCanceller(app(), 2)
                .buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * Sends an IntentExecutorService pending intent for the target and the post, then waits until
     * received holds expectedReceived actions in all, counting those from earlier calls.
     */
    private static void execute(Intent target, IntentExecutorService.IntentType type, PendingIntent post,
                                List<String> received, int expectedReceived) {
        SystemHelper.send(new IntentExecutorService.IntentBuilder(app(), type)
                .setTargetIntent(target, type)
                .addPostPendingIntents(post)
                .buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));
        assertTrue(waitFor(() -> received.size() == expectedReceived, TIMEOUT));
    }

    private static List<String> receive(String... actions) {
        // A concurrent list, since the receiver adds to it while waitFor reads it.
        final List<String> result = new CopyOnWriteArrayList<>();
        final IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                result.add(intent.getAction());
            }
        }, filter);
        return result;
    }

    private static Notification notification() {
        // Built for the channel id "test", with the small icon a notification needs before it can
        // be posted.
        return new Notification.Builder(app(), "test").setSmallIcon(android.R.drawable.ic_dialog_info).build();
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static AudioManager audio() {
        return (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
    }

    private static int musicVolume() {
        return audio().getStreamVolume(AudioManager.STREAM_MUSIC);
    }

}
