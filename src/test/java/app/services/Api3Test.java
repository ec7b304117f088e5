package app.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.res.Resources;

import api3.Api3Server;

import app.R;
import app.SystemHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Api3 against the web service's stand-in, which listens on a free port that the test hands to
 * {@link RadioWebService.ServerFactory} through the port setting.
 */
@RunWith(RobolectricTestRunner.class)
public class Api3Test {

    private final Application app = SystemHelper.app();
    private Api3Server standIn;
    private RadioWebService.Server server;

    @Before
    public void setUp() throws Exception {
        standIn = Api3Server.start(0);
        final Resources resources = app.getResources();
        final Resources withPort = new Resources(resources.getAssets(), resources.getDisplayMetrics(),
                resources.getConfiguration()) {
            @Override
            public int getInteger(int id) {
                return id == R.integer.radio_web_service__port ? standIn.getPort() : super.getInteger(id);
            }
        };
        server = RadioWebService.ServerFactory.getServer(new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return withPort;
            }
        });
    }

    @After
    public void tearDown() throws IOException {
        standIn.close();
    }

    @Test
    public void readsTheAnswers() throws Exception {
        assertEquals("[1, 2, 3, 4, -99]", ids(data(Api3.requestRegions(app, server)), "id").toString());
        assertEquals("Dhaka", data(Api3.requestRegions(app, server)).getJSONObject(0).getString("name"));

        final JSONArray stations = data(Api3.requestRegionStations(app, server, 2));
        assertEquals("[2]", ids(stations, "region_id").toString());
        assertEquals("[2011, 2012]", ids(stations.getJSONObject(0).getJSONArray("streamings"), "stream_id").toString());

        assertEquals("[1, 2]", ids(data(Api3.requestPodcasts(app, server)), "id").toString());
        assertEquals("[11, 12]", ids(data(Api3.requestPodcastEpisodes(app, server, 1)), "id").toString());

        final JSONObject adSettings = read(Api3.requestAdSettings(app, server));
        assertEquals(3, adSettings.getInt("ads_interstitial_frequency"));
        assertEquals("start_app", adSettings.getString("second_provider_for_bd"));
    }

    @Test
    public void mostListenedFollowsPlaysAndReports() throws Exception {
        assertEquals(0, data(Api3.requestRegionStations(app, server, -99)).length());

        Api3.incrementStreamPlay(app, server, 101);
        Api3.sendPdr(app, server, 301, 0);
        Api3.incrementStreamPlay(app, server, 301);
        JSONArray mostListened = data(Api3.requestRegionStations(app, server, -99));
        assertEquals("[301, 101]", ids(mostListened, "id").toString());
        assertEquals("[2, 1]", ids(mostListened, "listened_times").toString());

        Api3.sendPdr(app, server, 101, 1011);
        Api3.sendPdr(app, server, 101, 1011);
        mostListened = data(Api3.requestRegionStations(app, server, -99));
        assertEquals("[101, 301]", ids(mostListened, "id").toString());
        final JSONArray regions = data(Api3.requestRegions(app, server));
        assertEquals("2", regions.getJSONObject(regions.length() - 1).getString("radios"));
    }

    /** No radio sends nothing: with the stand-in closed, a connection would fail. */
    @Test
    public void noRadioSendsNothing() throws Exception {
        standIn.close();
        Api3.incrementStreamPlay(app, server, -1);
        assertThrows(IOException.class, () -> Api3.incrementStreamPlay(app, server, 101));
    }

    private static JSONObject read(InputStream in) throws IOException, JSONException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        try {
            for (int count; (count = in.read(buffer)) >= 0; ) out.write(buffer, 0, count);
        } finally {
            in.close();
        }
        return new JSONObject(out.toString("UTF-8"));
    }

    static JSONArray data(InputStream in) throws IOException, JSONException {
        return read(in).getJSONArray("data");
    }

    /** @return the values of the key in the array's objects, as longs. */
    static List<Long> ids(JSONArray items, String key) throws JSONException {
        final List<Long> result = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) result.add(items.getJSONObject(i).getLong(key));
        return result;
    }

}
