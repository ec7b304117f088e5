package app.services;

import static app.SystemHelper.runningService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;

import app.JobTest;
import app.R;
import app.SystemHelper;
import app.utils.Constants;

import bratania.android.wls.IWakeLockService;
import bratania.android.wls.IWakeLockServiceEventListener;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The channels' updater as the app starts it: from the embedded database and from the web service's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioChannelsUpdaterServiceTest extends JobTest {

    /**
     * Each row comes back as "channel_id region_id listened_times", so "201 2 3" is channel 201 in
     * region 2 with a count of 3.
     */
    private static final String CHANNELS = "SELECT channel_id, region_id, listened_times FROM radio_channels ORDER BY channel_id";

    /** As the splash does at the app's first start. */
    @Test
    public void updatesAllRegionsAndTheirChannelsFromTheEmbeddedDatabase() {
        updateAllRegionsFromTheEmbeddedDatabase();

        // Region -99 has a null name, and its expected count of 2 matches the two channels below
        // with non-zero listened_times, 101 and 201.
        assertEquals("[-99 null 2, 1 Dhaka 2, 2 Chattogram 1, 3 Sylhet 1]",
                rows("SELECT _id, display_name, sub_channel_count FROM regions ORDER BY _id"));
        assertEquals("[101 1 5, 102 1 0, 201 2 3, 301 3 0]", rows(CHANNELS));
        // item_order keeps a channel's URLs in sequence: channel 101 has two, at orders 0 and 1.
        assertEquals("[101 0 http://localhost/streams/101.mp3, 101 1 http://localhost/streams/101-2.mp3]",
                rows("SELECT channel_id, item_order, url FROM channel_urls WHERE channel_id = 101 ORDER BY item_order"));
    }

    /** As the update alarm does, then the channels' screen of a region; the most listened follow the plays. */
    @Test
    public void updatesTheRegionsTheMostListenedAndARegionFromTheWebService() throws Exception {
        startStandIn();
        final RadioWebService.Server server = RadioWebService.ServerFactory.getServer(app);
        Api3.incrementStreamPlay(app, server, 201);
        Api3.incrementStreamPlay(app, server, 201);
        Api3.incrementStreamPlay(app, server, 101);

        // Only the regions and the most listened come in here, so radio_channels ends up with just
        // the two played channels and not region 1's others.
        RadioChannelsUpdaterService.IntentBuilder.newAllRegionsUpdater(app).setAlwaysUpdateFromServer(true)
                .setUpdateOnAllAvailableNetworks(true).start();
        runUntilStopped(RadioChannelsUpdaterService.class);
        // Compared with the embedded data, Dhaka's count goes from 2 to 3 and a fourth region
        // appears, so these rows come from the web service.
        assertEquals("[-99 null 2, 1 Dhaka 3, 2 Chattogram 1, 3 Sylhet 1, 4 Rajshahi 1]",
                rows("SELECT _id, display_name, sub_channel_count FROM regions ORDER BY _id"));
        assertEquals("[101 1 1, 201 2 2]", rows(CHANNELS));

        // Updating region 1 alone adds its unplayed channels 102 and 103 and keeps channel 201
        // with the play counts already stored.
        RadioChannelsUpdaterService.IntentBuilder.newRegionUpdater(app, 1).setAlwaysUpdateFromServer(true).start();
        runUntilStopped(RadioChannelsUpdaterService.class);
        assertEquals("[101 1 1, 102 1 0, 103 1 0, 201 2 2]", rows(CHANNELS));
        // The region's count follows its channels: three rows above have region_id 1.
        assertEquals("[3]", rows("SELECT sub_channel_count FROM regions WHERE _id = 1"));
    }

    @Test
    public void updatesARegionAtMostOnceInFiveMinutesUnlessToldToIgnoreIt() {
        updateAllRegionsFromTheEmbeddedDatabase();
        final String lastUpdate = "SELECT last_update FROM regions WHERE _id = 1";
        final String before = rows(lastUpdate);

        // Right after the embedded load, a plain region update leaves last_update as it was.
        RadioChannelsUpdaterService.IntentBuilder.newRegionUpdater(app, 1).start();
        runUntilStopped(RadioChannelsUpdaterService.class);
        assertEquals(before, rows(lastUpdate));

        // setIgnoreLastUpdate(true) skips that check, so the same update now rewrites last_update.
        RadioChannelsUpdaterService.IntentBuilder.newRegionUpdater(app, 1).setIgnoreLastUpdate(true).start();
        runUntilStopped(RadioChannelsUpdaterService.class);
        assertNotEquals(before, rows(lastUpdate));
    }

    /** As a region's screen does, with the web service unreachable. */
    @Test
    public void aFailedDownloadChangesNothing() {
        updateAllRegionsFromTheEmbeddedDatabase();
        // Joins region 1 with its channels and their URLs, so one string covers its count,
        // last_update and every URL.
        final String region = "SELECT sub_channel_count, last_update, c.channel_id, url FROM regions r, radio_channels c,"
                + " channel_urls u WHERE r._id = 1 AND region_id = 1 AND u.channel_id = c.channel_id ORDER BY u._id";
        final String before = rows(region);

        RadioChannelsUpdaterService.IntentBuilder.newRegionUpdater(app, 1).setAlwaysUpdateFromServer(true)
                .setIgnoreLastUpdate(true).start();
        runUntilStopped(RadioChannelsUpdaterService.class);
        assertEquals(before, rows(region));
    }

    /** As the splash asks for the regions, with the web service unreachable, then answering. */
    @Test
    public void sendsItsPostPendingIntentsOnlyOnceTheRegionsAreIn() throws Exception {
        // The same action is used in both rounds, and the broadcasts Robolectric records build up
        // across them.
        final PendingIntent updated = PendingIntent.getBroadcast(app, 0, new Intent("updated"), 0);
        for (boolean webServiceUp : new boolean[]{false, true}) {
            if (webServiceUp) startStandIn();
            RadioChannelsUpdaterService.IntentBuilder.newAllRegionsUpdater(app).setUpdateOnlyIfEmpty(true)
                    .setAlwaysUpdateFromServer(true).setUpdateOnAllAvailableNetworks(true).addPostPendingIntents(updated).start();
            runUntilStopped(RadioChannelsUpdaterService.class);
            assertEquals(webServiceUp, shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "updated".equals(i.getAction())));
        }
    }

    /** While the web service is slow to answer, as the regions' screen binds to it. */
    @Test
    public void showsItsNotificationAndTellsItsListenersWhenItIsBusyAndIdle() throws Exception {
        // Filled from the binder callback, which may not run on the test thread, so the list is a
        // concurrent one.
        final List<Integer> states = new CopyOnWriteArrayList<>();
        final IWakeLockServiceEventListener listener = new IWakeLockServiceEventListener.Stub() {
            @Override
            public void onStateChanged(int newState) {
                states.add(newState);
            }

            @Override
            public void onMessage(Message msg) {
            }
        };
        SystemHelper.serveBinder(RadioChannelsUpdaterService.class);
        app.bindService(new Intent(app, RadioChannelsUpdaterService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                try {
                    IWakeLockService.Stub.asInterface(service).registerEventListener(listener);
                } catch (RemoteException e) {
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Lets onServiceConnected run and register the listener before the update starts, so the
        // first state change is caught.
        SystemHelper.idle();

        // A socket on the web service's port that accepts but never answers holds the download
        // open, keeping the service busy.
        try (ServerSocket slowWebService = new ServerSocket(app.getResources().getInteger(R.integer.radio_web_service__port))) {
            // Without this timeout, accept would block forever if the service never connected.
            slowWebService.setSoTimeout(TIMEOUT);
            RadioChannelsUpdaterService.IntentBuilder.newAllRegionsUpdater(app).setAlwaysUpdateFromServer(true).start();
            SystemHelper.runStartedServices();
            try (Socket connection = slowWebService.accept()) {
                // Read while the connection is still open, that is while the update is still
                // running.
                final Notification notification = shadowOf(runningService(RadioChannelsUpdaterService.class))
                        .getLastForegroundNotification();
                assertEquals(app.getString(R.string.msg__updating_channels),
                        notification.extras.getString(Notification.EXTRA_TEXT));
                assertEquals(Constants.NOTIFICATION_ID_CHANNEL_UPDATER, shadowOf(runningService(RadioChannelsUpdaterService.class)).getLastForegroundNotificationId());
            }
        }
        // Closing the socket ends the download; the test then waits for the third state change.
        assertTrue(SystemHelper.waitFor(() -> states.size() == 3, TIMEOUT));
        // As the service reports them: the same value before and after, and a different one in
        // between.
        assertEquals("[-1, -2, -1]", states.toString());
    }

    /**
     * Loads all regions and their channels from the embedded database in one go, as the tests that
     * start from local data need.
     */
    private void updateAllRegionsFromTheEmbeddedDatabase() {
        RadioChannelsUpdaterService.IntentBuilder.newAllRegionsUpdater(app).setUpdateOnlyIfEmpty(true)
                .setUpdateAllRegionsAtOnce(true).setIgnoreLastUpdate(true).start();
        runUntilStopped(RadioChannelsUpdaterService.class);
    }

}
