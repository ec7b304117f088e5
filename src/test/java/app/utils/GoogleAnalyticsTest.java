package app.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import app.R;
import app.SystemHelper;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GoogleAnalyticsTest {

    private final Application app = SystemHelper.app();

    @Test
    public void sendsScreenViewsToTheTrackerOfItsSettings() {
        GoogleAnalytics.sendScreenView(app, GoogleAnalytics.Screen.RADIO_PLAYER);

        final List<Map<String, String>> hits = GoogleAnalytics.getTracker(app).getSentHits();
        final Map<String, String> hit = hits.get(hits.size() - 1);
        assertEquals("screenview", hit.get("hitType"));
        assertEquals("Radio Player", hit.get("screenName"));
        assertEquals(app.getString(R.string.google_analytics__tracking_id), hit.get("trackingId"));
    }

}
