package app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import app.R;
import app.Screen;
import app.SystemHelper;
import app.providers.RadioChannelsProvider;
import app.services.RadioChannelPlayerService;
import app.services.RadioChannelsUpdaterService;
import app.utils.AppSettings;
import bratania.android.simpleprovider.SimpleContract;

/**
 * The main screen and the screens that it opens, as their user works them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class MainActivityTest {

    private final Application app = SystemHelper.app();
    private MainActivity activity;

    @Before
    public void setUp() {
        // Regions just updated, which the screens do not update again
        final long now = System.currentTimeMillis();
        insert(RadioChannelsProvider.Regions.class, "_id", 1, "display_name", "Dhaka", "sub_channel_count", 2, "last_update", now);
        insert(RadioChannelsProvider.Regions.class, "_id", 2, "display_name", "Chattogram", "sub_channel_count", 1, "last_update", now);
        insert(RadioChannelsProvider.Regions.class, "_id", -99, "sub_channel_count", 2, "last_update", now);
        insert(RadioChannelsProvider.RadioChannels.class, "channel_id", 101, "display_name", "Dhaka FM", "region_id", 1,
                "listened_times", 5, "last_played", 2000);
        insert(RadioChannelsProvider.RadioChannels.class, "channel_id", 102, "display_name", "Buriganga Radio", "region_id", 1);
        insert(RadioChannelsProvider.RadioChannels.class, "channel_id", 201, "display_name", "Port City FM", "region_id", 2,
                "listened_times", 3, "last_played", 1000, "favorite", 1);
        // The services that the screens bind to
        SystemHelper.serveBinder(RadioChannelPlayerService.class);
        SystemHelper.serveBinder(RadioChannelsUpdaterService.class);
    }

    @Test
    public void regionsOpenTheirChannelsAndTheLastRegionIsRemembered() {
        View screen = start(MainActivity.TAB_CHANNEL_MANAGER);
        Screen.waitFor(screen, "DHAKA");
        Screen.tap(screen, "DHAKA");
        Screen.waitFor(screen, "Buriganga Radio");
        assertEquals("[native ad], Buriganga Radio, Dhaka, Dhaka FM, Dhaka, 5 plays, AdMob banner", content(screen));
        assertEquals(1, AppSettings.getUserLastWorkingRadioRegionId(app));

        // The main screen opened again opens the region again; back leaves it.
        screen = start(MainActivity.TAB_CHANNEL_MANAGER);
        Screen.waitFor(screen, "Buriganga Radio");
        activity.onBackPressed();
        Screen.waitFor(screen, "CHATTOGRAM");
        assertEquals(-1, AppSettings.getUserLastWorkingRadioRegionId(app));

        // The most listened channels, the most first
        Screen.tap(screen, "MOST LISTENED");
        Screen.waitFor(screen, "Port City FM");
        assertEquals("[native ad], Dhaka FM, Dhaka, 5 plays, Port City FM, Chattogram, 3 plays, AdMob banner",
                content(screen));
        activity.onBackPressed();
    }

    @Test
    public void searchesFilterTheRegionsAndTheChannelsAsOneTypes() {
        final View screen = start(MainActivity.TAB_CHANNEL_MANAGER);
        Screen.waitFor(screen, "DHAKA");
        Screen.type(screen, "chat");
        Screen.waitFor(screen, "CHATTOGRAM");
        assertFalse(Screen.texts(screen).contains("DHAKA"));

        Screen.type(screen, "");
        Screen.tap(screen, "DHAKA");
        Screen.type(screen, "buri");
        Screen.waitFor(screen, "Buriganga Radio");
        assertFalse(Screen.texts(screen).contains("Dhaka FM"));
        activity.onBackPressed();
    }

    @Test
    public void theChannelPickerReturnsThePickedChannelWhichThenPlays() {
        start(MainActivity.TAB_CHANNEL_MANAGER);
        shadowOf(activity).clickMenuItem(R.id.fragment__radio_regions__action__external_search);
        final ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        final Activity picker = Robolectric.buildActivity(DialogWhenLargeActivity.class, request.intent).setup().get();
        final View pickerScreen = picker.getWindow().getDecorView();
        // Without a query it shows the channels listened to; its tabs filter them.
        Screen.waitFor(pickerScreen, "Dhaka FM");
        Screen.tap(pickerScreen, "Favorites");
        Screen.waitFor(pickerScreen, "Port City FM");
        assertFalse(Screen.texts(pickerScreen).contains("Dhaka FM"));
        Screen.tap(pickerScreen, "Port City FM");
        assertTrue(picker.isFinishing());

        shadowOf(activity).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        SystemHelper.idle();
        assertEquals(201, playedChannel());
    }

    @Test
    public void tappingAChannelPlaysIt() {
        final View screen = start(MainActivity.TAB_FAVORITES);
        Screen.waitFor(screen, "Port City FM");
        assertFalse(Screen.texts(screen).contains("Dhaka FM"));
        Screen.tap(screen, "Port City FM");
        assertEquals(201, playedChannel());
    }

    @Test
    public void recentAndMostListenedChannelsAndTheRecentListCleared() {
        final View screen = start(MainActivity.TAB_PLAYED_CHANNELS);
        Screen.waitFor(screen, "Port City FM");
        assertEquals("Recent, Dhaka FM, Port City FM, Most listened, Dhaka FM, Port City FM, AdMob banner",
                content(screen));

        Screen.longPressAndChoose(activity, "Dhaka FM", "Delete");
        assertTrue(SystemHelper.waitFor(() -> content(screen).equals(
                "Recent, Port City FM, Most listened, Dhaka FM, Port City FM, AdMob banner"), 10_000));

        Screen.longPressAndChoose(activity, "Port City FM", "Clear the list");
        assertTrue(SystemHelper.waitFor(() -> content(screen).equals(
                "Recent, No channels, Most listened, Dhaka FM, Port City FM, AdMob banner"), 10_000));
    }

    private View start(int tab) {
        activity = Robolectric.buildActivity(MainActivity.class,
                new MainActivity.IntentBuilder(app).setShowTab(tab).build()).setup().get();
        return activity.getWindow().getDecorView();
    }

    /**
     * @return the texts shown below the tabs and above the action bar (drawn last), the ads' joined.
     */
    private static String content(View screen) {
        final List<String> texts = Screen.texts(screen);
        return String.join(", ", texts.subList(texts.indexOf("Podcasts") + 1, texts.indexOf("Bangladesh Radio")))
                .replace("Ad, AdMob native ad, A placeholder of the AdMob stand-in", "[native ad]");
    }

    /**
     * @return the channel that the app asked the player to play, or -1.
     */
    private long playedChannel() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
            if (RadioChannelPlayerService.ACTION_PLAY_CHANNEL.equals(intent.getAction()))
                return intent.getLongExtra(RadioChannelPlayerService.EXTRA_CHANNEL_ID, -1);
        return -1;
    }

    private void insert(Class<?> table, Object... namesAndValues) {
        final ContentValues values = new ContentValues();
        for (int i = 0; i < namesAndValues.length; i += 2)
            values.put((String) namesAndValues[i], String.valueOf(namesAndValues[i + 1]));
        app.getContentResolver().insert(SimpleContract.getContentUri(app, RadioChannelsProvider.class, table), values);
    }

}
