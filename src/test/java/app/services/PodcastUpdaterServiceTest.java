package app.services;

import static app.SystemHelper.runningService;
import static app.SystemHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.JobTest;
import app.providers.RadioChannelsProvider;

import java.text.SimpleDateFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The podcasts' updater as the app starts it, against the web service's stand-in at the port of the app's setting.
 */
@RunWith(RobolectricTestRunner.class)
public class PodcastUpdaterServiceTest extends JobTest {

    /**
     * The podcast ids in order, used to tell whether the update has landed.
     */
    private static final String PODCASTS = "SELECT _id FROM podcasts ORDER BY _id";

    /**
     * What an earlier update left: a podcast that the web service no longer has, with its episode, and an episode
     * that the user marked and the web service has renamed.
     */
    @Before
    public void setUp() throws Exception {
        startStandIn();
        insert(RadioChannelsProvider.Podcasts.class, "_id", 9, "title", "Gone");
        insert(RadioChannelsProvider.PodcastEpisodes.class, "_id", 91, "podcast_id", 9, "title", "Gone 1");
        // Episode 11 belongs to podcast 1 and carries favorite 1 and last_played 5, which the
        // update must keep while it replaces the title.
        insert(RadioChannelsProvider.PodcastEpisodes.class, "_id", 11, "podcast_id", 1, "title", "Old title", "favorite", 1,
                "last_played", 5);
    }

    @Test
    public void replacesThePodcastsAndTheirEpisodesWithThoseOfTheWebService() throws Exception {
        PodcastUpdaterService.IntentBuilder.newAllPodcastsUpdater(app).start();
        // Waits for both the rows and the service's stop, since the rows can change before the
        // service ends.
        assertTrue(waitFor(() -> rows(PODCASTS).equals("[1, 2]")
                && runningService(PodcastUpdaterService.class) == null, TIMEOUT));

        assertEquals("[Morning Talk http://localhost/podcasts/1.png, Music Hour http://localhost/podcasts/2.png]",
                rows("SELECT title, image_uri FROM podcasts ORDER BY _id"));
        // Episode 11 shows the new title "Morning Talk 1" with favorite and last play kept as 1
        // and 5; new episodes start at 0 and 0.
        assertEquals("[11 1 Morning Talk 1 http://localhost/podcasts/1/11.mp3 http://localhost/podcasts/1/11.png 1 5, "
                        + "12 1 Morning Talk 2 http://localhost/podcasts/1/12.mp3 http://localhost/podcasts/1/12.png 0 0, "
                        + "21 2 Music Hour 1 http://localhost/podcasts/2/21.mp3 http://localhost/podcasts/2/21.png 0 0]",
                rows("SELECT _id, podcast_id, title, uri, image_uri, favorite, last_played FROM podcast_episodes ORDER BY _id"));
        // SimpleDateFormat parses in the JVM's default time zone, so the stored epoch millis must
        // match that zone's reading of the time.
        assertEquals("[" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2019-05-03 20:00:00").getTime() + "]",
                rows("SELECT published_at FROM podcast_episodes WHERE _id = 21"));
    }

    @Test
    public void leavesThemAsTheyWereWhenTheWebServiceFails() throws Exception {
        stopStandIn();
        PodcastUpdaterService.IntentBuilder.newAllPodcastsUpdater(app).start();
        runUntilStopped(PodcastUpdaterService.class);

        // Podcast 9 and both seeded episodes remain as seeded.
        assertEquals("[9]", rows(PODCASTS));
        assertEquals("[11, 91]", rows("SELECT _id FROM podcast_episodes ORDER BY _id"));
    }

}
