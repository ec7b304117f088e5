package app.services;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.res.Resources;

import api3.Api3Server;

import app.R;
import app.SystemHelper;

import java.io.IOException;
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
        // Port 0 lets the system pick a free port.
        standIn = Api3Server.start(0);
        final Resources resources = app.getResources();
        // Only the port setting is overridden. Every other integer comes from the app's own
        // resources.
        final Resources withPort = new Resources(resources.getAssets(), resources.getDisplayMetrics(),
                resources.getConfiguration()) {
            @Override
            public int getInteger(int id) {
                return id == R.integer.radio_web_service__port ? standIn.getPort() : super.getInteger(id);
            }
        };
        // The port reaches only this server through the wrapper. The app's own resources stay
        // unchanged.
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

}
