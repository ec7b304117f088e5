package app.services;

import static app.SystemHelper.runningService;
import static app.SystemHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import api3.Api3Server;

import app.R;
import app.SystemHelper;
import app.providers.RadioChannelsProvider;

import bratania.android.simpleprovider.SimpleContract;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The podcasts' updater as the app starts it, against the web service's stand-in at the port of the app's setting.
 */
@RunWith(RobolectricTestRunner.class)
public class PodcastUpdaterServiceTest {

    private static final int TIMEOUT = 5000;

    private final Application app = SystemHelper.app();
    private final Uri podcastsUri = SimpleContract.getContentUri(app, RadioChannelsProvider.class,
            RadioChannelsProvider.Podcasts.class);
    private final Uri episodesUri = SimpleContract.getContentUri(app, RadioChannelsProvider.class,
            RadioChannelsProvider.PodcastEpisodes.class);
    private Api3Server standIn;

    /**
     * What an earlier update left: a podcast that the web service no longer has, with its episode, and an episode
     * that the user marked and the web service has renamed.
     */
    @Before
    public void setUp() throws Exception {
        standIn = Api3Server.start(app.getResources().getInteger(R.integer.radio_web_service__port));
        insert(podcastsUri, "_id", 9, "title", "Gone");
        insert(episodesUri, "_id", 91, "podcast_id", 9, "title", "Gone 1");
        insert(episodesUri, "_id", 11, "podcast_id", 1, "title", "Old title", "favorite", 1, "last_played", 5);
    }

    @After
    public void tearDown() throws Exception {
        standIn.close();
    }

    @Test
    public void replacesThePodcastsAndTheirEpisodesWithThoseOfTheWebService() throws Exception {
        PodcastUpdaterService.IntentBuilder.newAllPodcastsUpdater(app).start();
        assertTrue(waitFor(() -> rows(podcastsUri, "_id").equals("[1, 2]")
                && runningService(PodcastUpdaterService.class) == null, TIMEOUT));

        assertEquals("[Morning Talk http://localhost/podcasts/1.png, Music Hour http://localhost/podcasts/2.png]",
                rows(podcastsUri, "title", "image_uri"));
        assertEquals("[11 1 Morning Talk 1 http://localhost/podcasts/1/11.mp3 http://localhost/podcasts/1/11.png 1 5, "
                        + "12 1 Morning Talk 2 http://localhost/podcasts/1/12.mp3 http://localhost/podcasts/1/12.png 0 0, "
                        + "21 2 Music Hour 1 http://localhost/podcasts/2/21.mp3 http://localhost/podcasts/2/21.png 0 0]",
                rows(episodesUri, "_id", "podcast_id", "title", "uri", "image_uri", "favorite", "last_played"));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2019-05-03 20:00:00").getTime() + "",
                rows(Uri.withAppendedPath(episodesUri, "21"), "published_at").replaceAll("[\\[\\]]", ""));
    }

    @Test
    public void leavesThemAsTheyWereWhenTheWebServiceFails() throws Exception {
        standIn.close();
        PodcastUpdaterService.IntentBuilder.newAllPodcastsUpdater(app).start();
        SystemHelper.runStartedServices();
        assertTrue(waitFor(() -> runningService(PodcastUpdaterService.class) == null, TIMEOUT));

        assertEquals("[9]", rows(podcastsUri, "_id"));
        assertEquals("[11, 91]", rows(episodesUri, "_id"));
    }

    public static void insert(Uri uri, Object... namesAndValues) {
        final ContentValues values = new ContentValues();
        for (int i = 0; i < namesAndValues.length; i += 2)
            values.put((String) namesAndValues[i], namesAndValues[i + 1].toString());
        SystemHelper.app().getContentResolver().insert(uri, values);
    }

    /**
     * @return the rows' values of the columns, in the order of their ids.
     */
    private String rows(Uri uri, String... columns) {
        final List<String> result = new ArrayList<>();
        try (Cursor cursor = app.getContentResolver().query(uri, columns, null, null, "_id")) {
            while (cursor.moveToNext()) {
                final StringBuilder row = new StringBuilder();
                for (int i = 0; i < columns.length; i++) row.append(i > 0 ? " " : "").append(cursor.getString(i));
                result.add(row.toString());
            }
        }
        return result.toString();
    }

}
