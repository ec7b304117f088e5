package app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import api3.Api3Server;

import app.providers.RadioChannelsProvider;
import app.services.RadioChannelPlayerService;

import bratania.android.simpleprovider.SimpleContract;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * What the tests of the background jobs share: the device's permissions, the web service's stand-in at the port of
 * the app's setting, the media players that play, and the radio database read and written as plain rows.
 */
public abstract class JobTest {

    /**
     * The timeout is in milliseconds: 10 s for each waitFor.
     */
    protected static final int TIMEOUT = 10_000;

    protected final Application app = SystemHelper.app();
    private Api3Server standIn;

    /**
     * The media players made, in their order.
     */
    protected final List<ShadowMediaPlayer> mediaPlayers = new CopyOnWriteArrayList<>();

    @Before
    public void setUpDevice() {
        shadowOf(app).grantPermissions(Manifest.permission.WAKE_LOCK);
        // Every player is recorded as it is made. The copy-on-write list lets playing() iterate
        // while another thread adds a player.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> mediaPlayers.add(shadow));
    }

    @After
    public void stopStandIn() throws Exception {
        // standIn stays null for tests that never call startStandIn().
        if (standIn != null) standIn.close();
    }

    protected void startStandIn() throws Exception {
        standIn = Api3Server.start(app.getResources().getInteger(R.integer.radio_web_service__port));
    }

    /**
     * Plays the system's part until the services of the given classes have run and stopped.
     */
    @SafeVarargs
    protected static void runUntilStopped(Class<? extends Service>... services) {
        // The condition holds only when none of the given classes has a running service; with no
        // classes it holds at once. The assertion fails after TIMEOUT.
        assertTrue(SystemHelper.waitFor(() -> {
            for (Class<? extends Service> service : services)
                if (SystemHelper.runningService(service) != null) return false;
            return true;
        }, TIMEOUT));
    }

    /**
     * @return whether a media player plays the media at the URL.
     */
    protected boolean playing(String url) {
        // A player counts only if its data source equals the URL's and it is in the STARTED state.
        // Paused, stopped or prepared players do not count.
        for (ShadowMediaPlayer mediaPlayer : mediaPlayers)
            if (DataSource.toDataSource(url).equals(mediaPlayer.getDataSource())
                    && mediaPlayer.getState() == ShadowMediaPlayer.State.STARTED) return true;
        return false;
    }

    protected void stopPlaying() {
        // Sends the pause command, then waits until the player service has stopped itself and been
        // reaped.
        RadioChannelPlayerService.IntentBuilder.newPauser(app).start();
        runUntilStopped(RadioChannelPlayerService.class);
    }

    private static Uri uri(Class<?> table) {
        return SimpleContract.getContentUri(SystemHelper.app(), RadioChannelsProvider.class, table);
    }

    /**
     * Inserts a row into the table of the radio database.
     */
    public static void insert(Class<?> table, Object... namesAndValues) {
        final ContentValues values = new ContentValues();
        // Arguments alternate name, value. Every value is stored as its toString(), so insert(t,
        // "id", 3) stores "3". An odd count throws ArrayIndexOutOfBoundsException and a null value
        // throws NullPointerException.
        for (int i = 0; i < namesAndValues.length; i += 2)
            values.put((String) namesAndValues[i], namesAndValues[i + 1].toString());
        SystemHelper.app().getContentResolver().insert(uri(table), values);
    }

    /**
     * @return how many lines of the log hold the text (an analytics event sent, for example).
     */
    public static long logs(String text) {
        return ShadowLog.getLogs().stream().filter(log -> log.msg.contains(text)).count();
    }

    /**
     * @return the rows that the SQL selects, through the provider's raw SQL, each as its values joined by spaces.
     */
    public static String rows(String sql) {
        final List<String> result = new ArrayList<>();
        // The Regions table URI only serves to reach the provider. The query parameter makes it
        // run the selection string as raw SQL.
        try (Cursor cursor = SystemHelper.app().getContentResolver().query(uri(RadioChannelsProvider.Regions.class).buildUpon()
                .appendQueryParameter("8f0c7dd3-8671-464d-982e-fa8d93658938.use_raw_sql", "1").build(),
                null, sql, null, null)) {
            while (cursor.moveToNext()) {
                final StringBuilder row = new StringBuilder();
                // A NULL column reads as null and is appended as the text "null".
                for (int i = 0; i < cursor.getColumnCount(); i++) row.append(i > 0 ? " " : "").append(cursor.getString(i));
                result.add(row.toString());
            }
        }
        // Returns List.toString(): two rows give "[1 a, 2 b]" and no rows give "[]".
        return result.toString();
    }

}
