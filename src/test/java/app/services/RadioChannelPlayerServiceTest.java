package app.services;

import static app.SystemHelper.runningService;
import static app.SystemHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;

import app.JobTest;
import app.SystemHelper;
import app.providers.RadioChannelsProvider;
import app.utils.Constants;

import bratania.android.wls.IWakeLockService;
import bratania.android.wls.IWakeLockServiceEventListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

/**
 * The player as the app starts it, against the web service's stand-in at the port of the app's setting.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioChannelPlayerServiceTest extends JobTest {

    /**
     * Channel 101's first stream, tried before SECOND_STREAM by item order.
     */
    private static final String STREAM = "http://localhost/streams/101.mp3";
    /**
     * Channel 101's second stream, the fallback when STREAM fails.
     */
    private static final String SECOND_STREAM = "http://localhost/streams/101-2.mp3";
    /**
     * Channel 102's only stream.
     */
    private static final String OTHER_CHANNELS_STREAM = "http://localhost/streams/102.mp3";

    /**
     * Holds the pls file of the playlist test; JUnit deletes it after each test.
     */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        startStandIn();
        SystemHelper.makeStreamsPlayable();
        // insertChannel gives these streams item orders 0 and 1 and ids 1010 and 1011.
        insertChannel(101, STREAM, SECOND_STREAM);
        insertChannel(102, OTHER_CHANNELS_STREAM);
    }

    @After
    public void tearDown() {
        stopPlaying();
    }

    @Test
    public void playsTheChannelsFirstStreamRecordsThePlayAndTellsItsClients() throws Exception {
        // Lets bindService hand out the service's binder, so the client below talks to the service
        // itself.
        SystemHelper.serveBinder(RadioChannelPlayerService.class);
        // A thread-safe list, since the listener appends to it while the test thread reads it
        // through waitFor.
        final List<Long> heard = new CopyOnWriteArrayList<>();
        // A one-element array, so the anonymous connection can store the client that the listener
        // then queries.
        final IWakeLockService[] client = new IWakeLockService[1];
        final ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                client[0] = IWakeLockService.Stub.asInterface(service);
                try {
                    client[0].registerEventListener(new IWakeLockServiceEventListener.Stub() {
                        @Override
                        public void onStateChanged(int newState) {
                        }

                        @Override
                        public void onMessage(Message msg) throws RemoteException {
                            // Each message records the channel playing when it arrives, or -1 when
                            // none plays.
                            heard.add(playingChannelId(client[0]));
                        }
                    });
                } catch (RemoteException e) {
                    // Wraps the failure in an unchecked exception, since onServiceConnected
                    // declares none.
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        app.bindService(new Intent(app, RadioChannelPlayerService.class), connection, Context.BIND_AUTO_CREATE);
        SystemHelper.idle();
        // Before any play the state reports no channel.
        assertEquals(-1, playingChannelId(client[0]));

        RadioChannelPlayerService.IntentBuilder.newChannelPlayer(app, 101).start();
        assertTrue(waitFor(() -> playing(STREAM), TIMEOUT));
        assertEquals(101, playingChannelId(client[0]));
        assertEquals(101L, (long) heard.get(0));
        // last_played > 0 gives 1, and listened_times 1 counts this single play.
        assertEquals("[1 1]", rows("SELECT last_played > 0, listened_times FROM radio_channels WHERE channel_id = 101"));
        // The stand-in counts the play and the report of the stream that plays.
        assertTrue(waitFor(() -> mostListenedAtTheStandIn().equals("[101]:[2]"), TIMEOUT));

        RadioChannelPlayerService.IntentBuilder.newPauser(app).start();
        // The pause sends a message that records -1.
        assertTrue(waitFor(() -> heard.contains(-1L), TIMEOUT));
        assertEquals(-1, playingChannelId(client[0]));
        app.unbindService(connection);
    }

    @Test
    public void fallsBackToTheNextStreamThenToTheBackupMedia() {
        // The first stream fails to open, so the player moves to the second by item order.
        SystemHelper.failStream(STREAM);
        final String backupMedia = "content://media/external/audio/media/7";
        RadioChannelPlayerService.IntentBuilder.newChannelPlayer(app, 101).setBackupMediaUri(Uri.parse(backupMedia))
                .start();
        assertTrue(waitFor(() -> playing(SECOND_STREAM), TIMEOUT));

        // The second stream breaks off while it plays.
        mediaPlayerOf(SECOND_STREAM).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        // With both streams of the channel used up, the backup media plays.
        assertTrue(waitFor(() -> playing(backupMedia), TIMEOUT));
    }

    @Test
    public void aNewPlayReplacesTheOneBeforeAndItsNotificationPausesItThenResumesTheLastPlay() {
        RadioChannelPlayerService.IntentBuilder.newChannelPlayer(app, 102).start();
        assertTrue(waitFor(() -> playing(OTHER_CHANNELS_STREAM), TIMEOUT));
        RadioChannelPlayerService.IntentBuilder.newChannelPlayer(app, 101).start();
        // One wait for both: the new stream plays and the old one has stopped.
        assertTrue(waitFor(() -> playing(STREAM) && !playing(OTHER_CHANNELS_STREAM), TIMEOUT));
        // The title comes from display_name "FM 101"; the action reads Pause while it plays.
        assertEquals("FM 101 Pause", notification());

        // Pressing the action pauses the play, after which the service stops.
        SystemHelper.send(notificationAction());
        runUntilStopped(RadioChannelPlayerService.class);
        assertFalse(playing(STREAM));
        // After the pause the same action offers Resume.
        assertEquals("FM 101 Resume", notification());

        SystemHelper.send(notificationAction());
        assertTrue(waitFor(() -> playing(STREAM), TIMEOUT));
        // Resuming while it plays changes nothing.
        final int count = mediaPlayers.size();
        RadioChannelPlayerService.IntentBuilder.newLastPlayResumer(app).start();
        SystemHelper.runStartedServices();
        assertEquals(count, mediaPlayers.size());
        assertTrue(playing(STREAM));
        // A play paused before it starts leaves the notification of the last play.
        RadioChannelPlayerService.IntentBuilder.newChannelPlayer(app, 102).start();
        RadioChannelPlayerService.IntentBuilder.newPauser(app).start();
        runUntilStopped(RadioChannelPlayerService.class);
        assertEquals("FM 101 Resume", notification());
    }

    @Test
    public void stopsAtItsStopTime() {
        // A play runs already, so that the one with the stop time starts well within it.
        RadioChannelPlayerService.IntentBuilder.newChannelPlayer(app, 102).start();
        assertTrue(waitFor(() -> playing(OTHER_CHANNELS_STREAM), TIMEOUT));
        // A stop time half a second ahead, which the service reaches while the test waits for it
        // to stop.
        RadioChannelPlayerService.IntentBuilder.newChannelPlayer(app, 101).setStopTime(System.currentTimeMillis() + 500)
                .start();
        assertTrue(waitFor(() -> playing(STREAM), TIMEOUT));
        runUntilStopped(RadioChannelPlayerService.class);
        assertFalse(playing(STREAM));
    }

    @Test
    public void sendsTheListenedOneAndThreeMinutesEventsOnceEach() {
        RadioChannelPlayerService.IntentBuilder.newChannelPlayer(app, 101).start();
        // The report of the stream that plays goes out once the player counts the time listened.
        assertTrue(waitFor(() -> mostListenedAtTheStandIn().equals("[101]:[2]"), TIMEOUT));
        // 61 seconds passes the one-minute mark but not the three-minute one.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        assertTrue(waitFor(() -> logs("sending event: bd_user_listened_for_1plus_mins") > 0, TIMEOUT));
        assertEquals(0, logs("bd_user_listened_for_3plus_mins"));
        // Two more minutes make 181 seconds, past three minutes.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        assertTrue(waitFor(() -> logs("sending event: bd_user_listened_for_3plus_mins") > 0, TIMEOUT));
        // Still one, so the one-minute event was not sent again.
        assertEquals(1, logs("sending event: bd_user_listened_for_1plus_mins"));
    }

    @Test
    public void playsTheEntriesOfAPlsPlaylist() throws IOException {
        final File playlist = folder.newFile("201");
        try (FileWriter writer = new FileWriter(playlist)) {
            // A two-entry pls playlist naming STREAM and then SECOND_STREAM.
            writer.write("[playlist]\nNumberOfEntries=2\nFile1=" + STREAM + "\nTitle1=Port City FM\nFile2=" + SECOND_STREAM
                    + "\n");
        }
        insert(RadioChannelsProvider.RadioChannels.class, "channel_id", 201);
        // The type makes the player read the file as a pls playlist rather than play it.
        insert(RadioChannelsProvider.ChannelUrls.class, "channel_id", 201, "url", Uri.fromFile(playlist), "item_order", 0,
                "type", "audio/x-scpls");
        // The first entry fails, so playing the second shows the entries are tried in order.
        SystemHelper.failStream(STREAM);

        RadioChannelPlayerService.IntentBuilder.newChannelPlayer(app, 201).start();
        assertTrue(waitFor(() -> playing(SECOND_STREAM), TIMEOUT));
    }

    private static long playingChannelId(IWakeLockService client) throws RemoteException {
        final Bundle state = client.getBundleValue("PLAYER_STATE");
        // No state, or a state without a channel id, both give -1.
        return state != null ? state.getLong(RadioChannelPlayerService.EXTRA_CHANNEL_ID, -1) : -1;
    }

    /**
     * @return the player notification's title and the title of its action between the volume ones.
     */
    private String notification() {
        final Notification notification = notifications().getNotification(Constants.NOTIFICATION_ID_PLAYER);
        // With actions[1] titled "Pause", a play of channel 101 reads "FM 101 Pause".
        return notification.extras.getString(Notification.EXTRA_TITLE) + " " + notification.actions[1].title;
    }

    private PendingIntent notificationAction() {
        // The same action whose title notification() reads.
        return notifications().getNotification(Constants.NOTIFICATION_ID_PLAYER).actions[1].actionIntent;
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * @return the last media player made for the URL, or {@code null}.
     */
    private ShadowMediaPlayer mediaPlayerOf(String url) {
        ShadowMediaPlayer result = null;
        // The loop goes on after a match, so a later player for the same URL replaces an earlier
        // one; with no match the result stays null.
        for (ShadowMediaPlayer mediaPlayer : mediaPlayers)
            if (DataSource.toDataSource(url).equals(mediaPlayer.getDataSource())) result = mediaPlayer;
        return result;
    }

    /**
     * @return the ids of the stand-in's most listened channels, and their counts.
     */
    private String mostListenedAtTheStandIn() {
        try {
            final JSONArray mostListened = data(Api3.requestRegionStations(app,
                    RadioWebService.ServerFactory.getServer(app), RadioChannelsProvider.Regions.REGION_ID_OF_MOST_LISTENED));
            // For channel 101 with a count of 2 this reads "[101]:[2]".
            return ids(mostListened, "id") + ":" + ids(mostListened, "listened_times");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void insertChannel(long channelId, String... urls) {
        insert(RadioChannelsProvider.RadioChannels.class, "channel_id", channelId, "display_name", "FM " + channelId);
        // Each URL's item order is its position, and its id is the channel id times ten plus that
        // position, so channel 101 gets 1010 and 1011.
        for (int i = 0; i < urls.length; i++)
            insert(RadioChannelsProvider.ChannelUrls.class, "channel_id", channelId, "url", urls[i], "item_order", i,
                    "id", channelId * 10 + i);
    }

    /** @return the items of the web service's answer. */
    private static JSONArray data(InputStream in) throws IOException, JSONException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        try {
            // Reads until read returns -1; the stream is closed even when a read fails.
            for (int count; (count = in.read(buffer)) >= 0; ) out.write(buffer, 0, count);
        } finally {
            in.close();
        }
        // Decodes the whole answer as UTF-8 and takes its "data" array.
        return new JSONObject(out.toString("UTF-8")).getJSONArray("data");
    }

    /** @return the values of the key in the array's objects, as longs. */
    private static List<Long> ids(JSONArray items, String key) throws JSONException {
        final List<Long> result = new ArrayList<>();
        // getLong throws JSONException when an object lacks the key.
        for (int i = 0; i < items.length(); i++) result.add(items.getJSONObject(i).getLong(key));
        return result;
    }

}
