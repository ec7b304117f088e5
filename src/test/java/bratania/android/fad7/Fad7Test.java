/*
 * Checks that a Fad7 fragment keeps its task id and settings when its activity is recreated, and
 * that its messages reach the host with the right fields. A template message stored in its
 * arguments is sent with sendMsg. HostActivity's messenger keeps a copy of each message that
 * arrives.
 */
package bratania.android.fad7;

import static app.SystemHelper.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.R;

@RunWith(RobolectricTestRunner.class)
public class Fad7Test {

    @Test
    public void settingsAndMessagesToTheHostSurviveRecreation() {
        final ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class).setup();
        final HostActivity host = controller.get();
        final Fad7 fad7 = new Fad7().setTaskId(4).addMessengerProviders(host);
        // The template under "listener" gives what = 9; sendMsg sets arg1 to its value, arg2 to
        // the task id and obj to the sender.
        fad7.getArguments().putParcelable("listener", Message.obtain(null, 9));
        host.getSupportFragmentManager().beginTransaction().add(R.id.fad7__fragment_container, fad7).commitNow();
        fad7.getSettings().putInt("position", 12);
        fad7.sendMsg("listener", 1);
        // Delivery goes through the host's handler, so the main looper must run before messages
        // can be read.
        idle();
        final Message msg = host.messages.get(0);
        assertEquals(9, msg.what);
        assertEquals(1, msg.arg1);
        assertEquals(4, msg.arg2);
        assertSame(fad7, msg.obj);

        controller.recreate();
        final HostActivity newHost = controller.get();
        final Fad7 newFad7 = (Fad7) newHost.getSupportFragmentManager().findFragmentById(R.id.fad7__fragment_container);
        assertNotSame(fad7, newFad7);
        assertEquals(12, newFad7.getSettings().getInt("position"));
        newFad7.sendMsg("listener", 0);
        idle();
        // The task id 4 survives recreation, and obj now points at the new fragment, not the old
        // one.
        assertEquals(4, newHost.messages.get(0).arg2);
        assertSame(newFad7, newHost.messages.get(0).obj);
    }

}
