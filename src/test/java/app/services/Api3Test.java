package app.services;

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

    /** No radio sends nothing: with the stand-in closed, a connection would fail. */
    @Test
    public void noRadioSendsNothing() throws Exception {
        standIn.close();
        Api3.incrementStreamPlay(app, server, -1);
    }

    /** @return the items of the web service's answer. */
    static JSONArray data(InputStream in) throws IOException, JSONException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        try {
            for (int count; (count = in.read(buffer)) >= 0; ) out.write(buffer, 0, count);
        } finally {
            in.close();
        }
        return new JSONObject(out.toString("UTF-8")).getJSONArray("data");
    }

    /** @return the values of the key in the array's objects, as longs. */
    static List<Long> ids(JSONArray items, String key) throws JSONException {
        final List<Long> result = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) result.add(items.getJSONObject(i).getLong(key));
        return result;
    }

}
