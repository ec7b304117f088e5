/*
 * Starts MonitorService as the splash screen does, then calls onTaskRemoved on the running
 * instance directly and checks that the stored last working region resets to -1 and that the
 * service stops.
 */
package app.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;

import app.SystemHelper;
import app.utils.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MonitorServiceTest {

    private final Application app = SystemHelper.app();

    @Test
    public void clearsTheLastWorkingRegionWhenItsTaskIsRemoved() {
        // Any id other than -1 makes the reset visible.
        AppSettings.setUserLastWorkingRadioRegionId(app, 5);
        // As the splash screen starts it.
        app.startService(new Intent(app, MonitorService.class));
        SystemHelper.runStartedServices();

        SystemHelper.runningService(MonitorService.class).onTaskRemoved(new Intent());
        assertEquals(-1, AppSettings.getUserLastWorkingRadioRegionId(app));
        // A stopped service leaves the running set only once reaped.
        SystemHelper.reapStoppedServices();
        assertNull(SystemHelper.runningService(MonitorService.class));
    }

}
