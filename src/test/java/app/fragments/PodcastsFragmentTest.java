package app.fragments;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.JobTest;
import app.SystemHelper;
import app.activities.MainActivity;
import app.services.RadioChannelPlayerService;
import app.services.RadioChannelsUpdaterService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The podcasts' tab fetches the podcasts from the web service and lists them.
 */
@RunWith(RobolectricTestRunner.class)
public class PodcastsFragmentTest extends JobTest {

    @Test
    public void listsThePodcastsOfTheWebService() throws Exception {
        startStandIn();
        SystemHelper.serveBinder(RadioChannelPlayerService.class);
        SystemHelper.serveBinder(RadioChannelsUpdaterService.class);
        new MainActivity.IntentBuilder(app).setShowTab(MainActivity.TAB_PODCASTS).start();
        final MainActivity activity = SystemHelper.startNextActivity();
        final View podcasts = activity.getSupportFragmentManager().getFragments().stream()
                .filter(fragment -> fragment instanceof PodcastsFragment).findFirst().get().getView();

        assertTrue(SystemHelper.waitFor(() -> texts(podcasts).contains("Music Hour"), TIMEOUT));
        assertTrue(texts(podcasts).contains("Morning Talk"));
    }

    private static List<String> texts(View view) {
        final List<String> result = new ArrayList<>();
        if (view instanceof TextView) result.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) result.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return result;
    }

}
