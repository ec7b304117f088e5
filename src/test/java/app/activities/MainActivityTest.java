/*
 * Drives MainActivity and the screens it opens under Robolectric, over rows that each test inserts
 * through JobTest.insert, with the player and updater services bound to served binders. Each test
 * opens the main screen on a tab through start(), which replaces the shared controller and
 * activity fields; menu(), end() and restart() always act on the latest screen. The tests tap and
 * type through Screen, then read back what shows: content() collapses the native ad's texts, and
 * other checks read menu items, dialogs, stored settings or the service intents that the app
 * queued. Where the app works in the background, they wait with bounded polls.
 */
package app.activities;

import static app.JobTest.insert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;

import com.google.android.gms.ads.reward.RewardedVideoAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import api3.Api3Server;
import app.JobTest;
import app.R;
import app.fragments.ScheduleItemFragment;
import app.Screen;
import app.SystemHelper;
import app.providers.RadioChannelsProvider;
import app.services.MonitorService;
import app.services.RadioChannelPlayerService;
import app.services.RadioChannelsUpdaterService;
import app.utils.AppSettings;
import app.utils.Constants;
import app.utils.GoogleAnalytics;

/**
 * The main screen and the screens that it opens, as their user works them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class MainActivityTest {

    private final Application app = SystemHelper.app();
    /**
     * Set by start() and restart(); screens that were started earlier are not destroyed unless
     * end() is called.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // Regions just updated, which the screens do not update again
        final long now = System.currentTimeMillis();
        insert(RadioChannelsProvider.Regions.class, "_id", 1, "display_name", "Dhaka", "sub_channel_count", 2, "last_update", now);
        insert(RadioChannelsProvider.Regions.class, "_id", 2, "display_name", "Chattogram", "sub_channel_count", 1, "last_update", now);
        // This row has no display name and counts two channels, the two with listened_times set
        // (101 and 201), which is why it shows as "MOST LISTENED, 2 stations".
        insert(RadioChannelsProvider.Regions.class, "_id", RadioChannelsProvider.Regions.REGION_ID_OF_MOST_LISTENED, "sub_channel_count", 2, "last_update", now);
        // Of the played channels, 101 has the higher last_played (2000 vs 1000) and listened_times
        // (5 vs 3), so it comes first in both the recent and the most listened lists; 102 was
        // never played, so it shows in neither.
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
        // Opening a region stores its id (1 for Dhaka); the stored id is what lets the next main
        // screen reopen it.
        assertEquals(1, AppSettings.getUserLastWorkingRadioRegionId(app));

        // The main screen opened again, after this one ended, opens the region again, once; back leaves it, on its tab
        // only.
        end();
        screen = start(MainActivity.TAB_CHANNEL_MANAGER);
        Screen.waitFor(screen, "Buriganga Radio");
        Screen.tap(screen, "Favorites");
        // Back on the Favorites tab brings up the exit popup instead of leaving the region, which
        // is the "on its tab only" case.
        activity.onBackPressed();
        Screen.tap(popup(), "Stay");
        Screen.tap(screen, "Radios");
        Screen.waitFor(screen, "Buriganga Radio");
        activity.onBackPressed();
        Screen.waitFor(screen, "CHATTOGRAM");
        // Leaving the region stores -1, meaning no region is reopened.
        assertEquals(-1, AppSettings.getUserLastWorkingRadioRegionId(app));

        // The most listened channels, the most first
        Screen.tap(screen, "MOST LISTENED");
        Screen.waitFor(screen, "Port City FM");
        assertEquals("[native ad], Dhaka FM, Dhaka, 5 plays, Port City FM, Chattogram, 3 plays, AdMob banner",
                content(screen));
        // Once the task is removed, the next main screen starts at the regions.
        end();
        app.startService(new Intent(app, MonitorService.class));
        SystemHelper.runStartedServices();
        // Only the task-removal callback is exercised here; afterwards the next screen must show
        // the regions and not reopen the most listened list.
        SystemHelper.runningService(MonitorService.class).onTaskRemoved(new Intent());
        screen = start(MainActivity.TAB_CHANNEL_MANAGER);
        Screen.waitFor(screen, "DHAKA");
        assertFalse(Screen.texts(screen).contains("Port City FM"));
    }

    @Test
    public void searchesFilterTheRegionsAndTheChannelsAsOneTypes() {
        final View screen = start(MainActivity.TAB_CHANNEL_MANAGER);
        Screen.waitFor(screen, "DHAKA");
        // "chat" matches "CHATTOGRAM", so the filter ignores letter case.
        Screen.type(screen, "chat");
        Screen.waitFor(screen, "CHATTOGRAM");
        assertFalse(Screen.texts(screen).contains("DHAKA"));

        // An empty query shows every region again.
        Screen.type(screen, "");
        Screen.waitFor(screen, "DHAKA");
        Screen.tap(screen, "DHAKA");
        Screen.type(screen, "buri");
        Screen.waitFor(screen, "Buriganga Radio");
        assertFalse(Screen.texts(screen).contains("Dhaka FM"));
    }

    /** With two rows and more, each between separators below an ad. */
    @Test
    public void theListsRowsHaveIdsOfTheirOwnAndTheirAdsShowAgainOnceTheirViewsAreRecycled() {
        // Two podcast rows give the podcasts list enough rows for the check below.
        insert(RadioChannelsProvider.Podcasts.class, "_id", 1, "title", "Morning Talk");
        insert(RadioChannelsProvider.Podcasts.class, "_id", 2, "title", "Music Hour");
        View screen = start(MainActivity.TAB_CHANNEL_MANAGER);
        Screen.waitFor(screen, "DHAKA");
        checkShownLists(screen, "regions");
        Screen.tap(screen, "DHAKA");
        Screen.waitFor(screen, "Buriganga Radio");
        checkShownLists(screen, "channels");
        screen = start(MainActivity.TAB_PODCASTS);
        Screen.waitFor(screen, "Music Hour");
        checkShownLists(screen, "podcasts");
    }

    private static void checkShownLists(View screen, String lists) {
        // For each shown list: every row id must be distinct (HashSet.add returns false on a
        // repeat, and the message names the list and the position); then the adapter is detached
        // and attached again, so every row is bound anew, and row 0 must show the native ad's
        // texts again.
        for (View view : Screen.shown(screen, v -> v instanceof RecyclerView)) {
            final RecyclerView list = (RecyclerView) view;
            final RecyclerView.Adapter<?> adapter = list.getAdapter();
            final Set<Long> ids = new HashSet<>();
            for (int i = 0; i < adapter.getItemCount(); i++) assertTrue(lists + " " + i, ids.add(adapter.getItemId(i)));
            // Its views recycled, as when they scroll away, then bound again
            list.setAdapter(null);
            list.setAdapter(adapter);
            SystemHelper.idle();
            assertEquals(lists, "[Ad, AdMob native ad, A placeholder of the AdMob stand-in]",
                    Screen.texts(list.findViewHolderForAdapterPosition(0).itemView).toString());
        }
    }

    @Test
    public void theChannelPickerReturnsThePickedChannelWhichThenPlays() {
        start(MainActivity.TAB_CHANNEL_MANAGER);
        // The external search opens the picker for a result; the test builds that picker from the
        // same request intent and then feeds its result code and intent back to the main screen.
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
        // The returned pick reaches the player as a play request for channel 201.
        assertEquals(201, playedChannel());
    }

    @Test
    public void tappingAFavouritePlaysItAndTheMenuTogglesThePlayingChannelsFavourite() {
        // Channel 201 gets a single stream URL (item_order 0) so that the player can really play
        // it.
        SystemHelper.makeStreamsPlayable();
        insert(RadioChannelsProvider.ChannelUrls.class, "channel_id", 201, "url", "http://localhost/streams/201.mp3", "item_order", 0);
        final View screen = start(MainActivity.TAB_FAVORITES);
        final List<Map<String, String>> screenViews = GoogleAnalytics.getTracker(app).getSentHits();
        // The last screen view that was sent is the one for the Favorites tab.
        assertEquals("Favorite Radio Channels", screenViews.get(screenViews.size() - 1).get("screenName"));
        Screen.waitFor(screen, "Port City FM");
        assertFalse(menu().findItem(R.id.action__favorite).isVisible());

        // The favourite item shows (checked) once the player plays the channel.
        Screen.tap(screen, "Port City FM");
        assertTrue(SystemHelper.waitFor(() -> menu().findItem(R.id.action__favorite).isVisible(), 10_000));
        // Checked because channel 201 was inserted with favorite set to 1.
        assertTrue(menu().findItem(R.id.action__favorite).isChecked());
        activity.onOptionsItemSelected(menu().findItem(R.id.action__favorite));
        // Unchecking it drops the channel from the Favorites list, leaving the empty text;
        // checking it again brings the channel back.
        Screen.waitFor(screen, "No favourite radios yet");
        assertFalse(menu().findItem(R.id.action__favorite).isChecked());
        activity.onOptionsItemSelected(menu().findItem(R.id.action__favorite));
        Screen.waitFor(screen, "Port City FM");
    }

    @Test
    public void recentAndMostListenedChannelsAndTheRecentListCleared() {
        final View screen = start(MainActivity.TAB_PLAYED_CHANNELS);
        Screen.waitFor(screen, "Port City FM");
        // Recent is ordered by last_played and most listened by listened_times, the highest first
        // in each.
        assertEquals("Recent, Dhaka FM, Port City FM, Most listened, Dhaka FM, Port City FM, AdMob banner",
                content(screen));

        Screen.longPressAndChoose(activity, "Dhaka FM", "Delete");
        // Delete removes the channel only from Recent; the most listened list stays as it was.
        assertTrue(SystemHelper.waitFor(() -> content(screen).equals(
                "Recent, Port City FM, Most listened, Dhaka FM, Port City FM, AdMob banner"), 10_000));

        Screen.longPressAndChoose(activity, "Port City FM", "Clear the list");
        assertTrue(SystemHelper.waitFor(() -> content(screen).equals(
                "Recent, No channels, Most listened, Dhaka FM, Port City FM, AdMob banner"), 10_000));
    }

    @Test
    public void backAsksWithANativeAdToShutDownTheRadioMinimiseOrStay() {
        start(MainActivity.TAB_CHANNEL_MANAGER);
        // Runs the queued main-thread work before back is pressed, so that the popup's texts can
        // be read in full.
        SystemHelper.idle();
        activity.onBackPressed();
        assertEquals("[Ad, AdMob native ad, A placeholder of the AdMob stand-in, Shut down the radio, Minimise, Stay]",
                Screen.texts(popup()).toString());
        Screen.tap(popup(), "Stay");
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        Screen.tap(popup(), "Minimise");
        assertTrue(activity.isFinishing());
        // Minimise finishes the screen without asking the player to pause.
        assertEquals(null, startedPlayerIntent(RadioChannelPlayerService.ACTION_PAUSE));

        // A fresh screen, since the last one is finishing.
        start(MainActivity.TAB_CHANNEL_MANAGER);
        SystemHelper.idle();
        activity.onBackPressed();
        Screen.tap(popup(), "Shut down the radio");
        assertTrue(activity.isFinishing());
        assertNotNull(startedPlayerIntent(RadioChannelPlayerService.ACTION_PAUSE));
    }

    @Test
    public void aWatchedRewardedVideoTakesTheAdsAwayForItsPeriod() {
        // As the web service's ad settings give them
        AppSettings.Ads.setNoAdsRewardedVideosEnabled(app, true);
        // A period of 2000 shows as "2 seconds" in the question below.
        AppSettings.Ads.setNoAdsRewardedVideosRewardedPeriod(app, 2000);
        start(MainActivity.TAB_FAVORITES);
        final MenuItem item = menu().findItem(R.id.action__no_ads_rewarded_video);
        assertTrue(item.isVisible() && item.isEnabled());
        activity.onOptionsItemSelected(item);
        assertEquals("[Watch a short video and use the app without ads for 2 seconds?, Cancel, OK]", Screen.texts(popup()).toString());
        Screen.tap(popup(), "OK");
        // Advances the main looper's clock by the video's length so that the video ends and the
        // reward is granted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(RewardedVideoAd.VIDEO_LENGTH_MS));
        ShadowDialog.getLatestDialog().dismiss();

        // The main screen starts again without ads, and the item is gone.
        final long ending = AppSettings.Ads.getNoAdsRewardedVideosEnding(app);
        assertTrue(activity.isFinishing());
        View screen = restart();
        Screen.waitFor(screen, "DHAKA");
        // No native ad and no banner: the ads are gone for the period.
        assertEquals("MOST LISTENED, 2 stations, CHATTOGRAM, 1 station, DHAKA, 2 stations", content(screen));
        assertFalse(menu().findItem(R.id.action__no_ads_rewarded_video).isVisible());

        // Once the period is over, the main screen starts again with its ads.
        SystemHelper.waitFor(() -> System.currentTimeMillis() > ending, 5000);
        controller.pause().resume();
        assertEquals(0, AppSettings.Ads.getNoAdsRewardedVideosEnding(app));
        screen = restart();
        Screen.waitFor(screen, "AdMob banner");
    }

    @Test
    public void thePodcastsTabFetchesThePodcasts() throws Exception {
        // The server listens on the port that the app reads from its resources; closing it in
        // finally frees that port even if the test fails.
        final Api3Server webService = Api3Server.start(app.getResources().getInteger(R.integer.radio_web_service__port));
        try {
            final View screen = start(MainActivity.TAB_PODCASTS);
            Screen.waitFor(screen, "Music Hour");
            assertEquals("[native ad], Morning Talk, Music Hour", content(screen));
        } finally {
            webService.close();
        }
    }

    @Test
    public void theMainMenuOpensTheScheduleEditorSharesTheAppAndExits() {
        start(MainActivity.TAB_CHANNEL_MANAGER);
        // No schedule rows exist here, so the item opens the schedule editor directly, with no
        // list of alarms.
        activity.onOptionsItemSelected(menu().findItem(R.id.action__new_schedule));
        final Intent editor = shadowOf(app).getNextStartedActivity();
        assertEquals(DialogWhenLargeActivity.class.getName(), editor.getComponent().getClassName());
        assertTrue(Robolectric.buildActivity(DialogWhenLargeActivity.class, editor).setup().get().getSupportFragmentManager()
                .findFragmentById(R.id.fad7__fragment_container) instanceof ScheduleItemFragment);

        activity.onOptionsItemSelected(menu().findItem(R.id.action__share_app));
        // Sharing starts a chooser whose wrapped intent carries the store URL as its text.
        assertEquals(Constants.URL_GOOGLE_PLAY_STORE_APP, shadowOf(app).getNextStartedActivity()
                .<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));

        // Exit asks with a native ad (android's "yes" and "no" read OK and Cancel), then shuts down the radio;
        // without the popup, it does so at once.
        SystemHelper.idle();
        activity.onOptionsItemSelected(menu().findItem(R.id.action__exit));
        assertEquals("[Do you want to exit?, Ad, AdMob native ad, A placeholder of the AdMob stand-in, OK, Cancel]",
                Screen.texts(popup()).toString());
        Screen.tap(popup(), "OK");
        assertTrue(activity.isFinishing());
        assertNotNull(startedPlayerIntent(RadioChannelPlayerService.ACTION_PAUSE));

        // With the exit popup turned off, Exit still shuts down the radio.
        AppSettings.Ads.setPopupEnabledForExitMenuItem(app, false);
        start(MainActivity.TAB_CHANNEL_MANAGER);
        SystemHelper.idle();
        activity.onOptionsItemSelected(menu().findItem(R.id.action__exit));
        assertTrue(activity.isFinishing());
        assertNotNull(startedPlayerIntent(RadioChannelPlayerService.ACTION_PAUSE));
    }

    @Test
    public void theMainMenuListsTheSavedRadioAlarmsWhichOpenInTheirEditor() {
        insert(RadioChannelsProvider.Schedules.class, "channel_id", 101, "time_in_day", 27000000);
        start(MainActivity.TAB_CHANNEL_MANAGER);
        activity.onOptionsItemSelected(menu().findItem(R.id.action__new_schedule));
        // The stored time_in_day of 27000000 is shown as 7:30 AM.
        assertEquals("[Schedules, New radio alarm, 7:30\u202fAM  Dhaka FM]", Screen.texts(popup()).toString());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        final DialogWhenLargeActivity editor = SystemHelper.startNextActivity();
        final CompoundButton enabled = editor.findViewById(R.id.fragment__schedule_item__switch__enabled);
        assertTrue(enabled.isChecked());
        enabled.performClick();
        // Saving writes the switched-off state, so the row reads back with enabled set to 0.
        shadowOf(editor).clickMenuItem(R.id.action__save);
        assertTrue(SystemHelper.waitFor(() -> JobTest.rows("SELECT channel_id, time_in_day, enabled FROM schedules")
                .equals("[101 27000000 0]"), 10_000));
    }

    private View start(int tab) {
        // The intent's tab sets the tab shown, and setup() takes the new screen through create,
        // start and resume.
        controller = Robolectric.buildActivity(MainActivity.class,
                new MainActivity.IntentBuilder(app).setShowTab(tab).build()).setup();
        activity = controller.get();
        return activity.getWindow().getDecorView();
    }

    /**
     * Ends the main screen, as the system does when its task is removed.
     */
    private void end() {
        // Finishing first means the lifecycle callbacks that follow see isFinishing() as true.
        activity.finish();
        controller.pause().stop().destroy();
    }

    /**
     * Brings up the main screen that the finishing one started in a new task.
     */
    private View restart() {
        final Intent intent = shadowOf(app).getNextStartedActivity();
        // The restart is only valid if the current screen is finishing and the queued start clears
        // the task.
        assertTrue(activity.isFinishing() && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        return activity.getWindow().getDecorView();
    }

    /**
     * @return the options menu, as it shows.
     */
    private Menu menu() {
        // Runs pending main-thread work first, so that menu changes such as a shown or checked
        // favorite item have been applied.
        SystemHelper.idle();
        return shadowOf(activity).getOptionsMenu();
    }

    private static View popup() {
        SystemHelper.idle();
        // Reads the most recent dialog; this throws if no dialog has been shown.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /**
     * @return the texts shown below the tabs and above the action bar (drawn last), the ads' joined.
     */
    private static String content(View screen) {
        final List<String> texts = Screen.texts(screen);
        // Keeps the texts after the "Podcasts" tab label and before the "Bangladesh Radio" title,
        // joined by commas; for example, [..., Podcasts, DHAKA, 2 stations, Bangladesh Radio]
        // gives "DHAKA, 2 stations". The native ad's three texts become "[native ad]".
        return String.join(", ", texts.subList(texts.indexOf("Podcasts") + 1, texts.indexOf("Bangladesh Radio")))
                .replace("Ad, AdMob native ad, A placeholder of the AdMob stand-in", "[native ad]");
    }

    /**
     * @return the channel that the app asked the player to play, or -1.
     */
    private long playedChannel() {
        final Intent intent = startedPlayerIntent(RadioChannelPlayerService.ACTION_PLAY_CHANNEL);
        // Returns -1 when no play request was queued or when the request has no channel id.
        return intent != null ? intent.getLongExtra(RadioChannelPlayerService.EXTRA_CHANNEL_ID, -1) : -1;
    }

    /**
     * @return the intent of the action with which the app started the player, or {@code null}.
     */
    private static Intent startedPlayerIntent(String action) {
        // Picks the queued service start by its action alone, so it finds only player intents that
        // carry the given action.
        return SystemHelper.nextStartedService(intent -> action.equals(intent.getAction()));
    }

}
