/*
 * Runs a ringing radio alarm end to end: it starts AlarmService in the foreground with a
 * channel-player intent, opens the screen the service queues, taps Play, and checks that the
 * screen finishes, that the player is started with the same action, and that the service stops
 * once its own queued intent is delivered.
 */
package app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.Screen;
import app.SystemHelper;
import app.services.AlarmService;
import app.services.RadioChannelPlayerService;

/**
 * The screen of a ringing radio alarm, as AlarmService shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmActivityTest {

    private final Application app = SystemHelper.app();

    @Test
    public void playStopsTheAlarmAndPlaysItsChannel() {
        final Intent player = RadioChannelPlayerService.IntentBuilder.newChannelPlayer(app, 101).build();
        AlarmService.IntentBuilder.newAlarm(app).setTitle("Dhaka FM").setPlayerServiceIntent(player).startForeground();
        // The service starts the screen, not the test, so this polls for up to 5000 ms until an
        // activity start is queued.
        assertTrue(SystemHelper.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, 5000));
        final Activity alarm = SystemHelper.startNextActivity();
        final View screen = alarm.getWindow().getDecorView();
        assertEquals("[Dhaka FM, Stop, Play]", Screen.texts(screen).toString());

        Screen.tap(screen, "Play");
        assertTrue(alarm.isFinishing());
        // Play also queues an intent for AlarmService; the test keeps it and delivers it below,
        // then waits for the service to stop.
        final Intent terminator = nextStartedService(AlarmService.class);
        assertEquals(player.getAction(), nextStartedService(RadioChannelPlayerService.class).getAction());
        SystemHelper.startService(terminator);
        assertTrue(SystemHelper.waitFor(() -> SystemHelper.runningService(AlarmService.class) == null, 5000));
    }

    private static Intent nextStartedService(Class<?> service) {
        // Matches on the component's class name, so a queued intent without a component would
        // throw here.
        return SystemHelper.nextStartedService(intent -> service.getName().equals(intent.getComponent().getClassName()));
    }

}
