/*
 * Robolectric test that puts AdStandIns.AD_MOB in the no-fill set and checks that the other
 * source's ads show in its place in three spots: the main screen's banner and list, the dialog
 * opened by the back button, and the splash's interstitial. Before MainActivity is built on its
 * channel-manager tab, the test seeds one recently updated region and serves the player and
 * updater services. tearDown clears the shared no-fill set afterwards.
 */
package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import app.JobTest;
import app.Screen;
import app.SystemHelper;
import app.activities.MainActivity;
import app.activities.SplashActivity;
import app.providers.RadioChannelsProvider;
import app.services.RadioChannelPlayerService;
import app.services.RadioChannelsUpdaterService;
import stand_ins.AdStandIns;

/**
 * The ads when AdMob fills none (AdMob's own are in the screens' tests).
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    private final Application app = SystemHelper.app();

    @After
    public void tearDown() {
        // The set is static, so without this the AD_MOB entry would carry over into the tests that
        // follow.
        AdStandIns.NO_FILL.clear();
    }

    @Test
    public void startAppsAdsTakeThePlaceOfAdMobsThatFailToLoad() {
        AdStandIns.NO_FILL.add(AdStandIns.AD_MOB);
        // A region just updated, for the regions' list and its ad slot
        JobTest.insert(RadioChannelsProvider.Regions.class,
                "_id", 1, "display_name", "Dhaka", "sub_channel_count", 0, "last_update", System.currentTimeMillis());
        // The services are served before the activity is built, because setup runs its whole
        // lifecycle in a single step.
        SystemHelper.serveBinder(RadioChannelPlayerService.class);
        SystemHelper.serveBinder(RadioChannelsUpdaterService.class);

        // The main screen's banner and the native ads of its list and of the back button's popup
        final MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new MainActivity.IntentBuilder(app).setShowTab(MainActivity.TAB_CHANNEL_MANAGER).build()).setup().get();
        final View screen = main.getWindow().getDecorView();
        // Waiting for the region's name, shown in upper case, makes sure the list has loaded
        // before its texts, ads included, are read.
        Screen.waitFor(screen, "DHAKA");
        final String texts = Screen.texts(screen).toString();
        // Each contains check pins one ad slot by its neighbouring texts instead of comparing the
        // whole list, so unrelated entries on the screen may change.
        assertTrue(texts, texts.contains("Podcasts, StartApp native ad, A placeholder of the StartApp stand-in, ")
                && texts.contains(", StartApp banner, Bangladesh Radio"));
        // The back button opens a dialog whose native ad comes before its three choices.
        main.onBackPressed();
        SystemHelper.idle();
        assertEquals("[StartApp native ad, A placeholder of the StartApp stand-in, Shut down the radio, Minimise, Stay]",
                Screen.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString());

        // The splash's interstitial
        Robolectric.buildActivity(SplashActivity.class).setup();
        // As in the splash tests, 250 ms of looper time lets the interstitial load and show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertEquals("[StartApp interstitial]", Screen.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString());
    }

}
