package bratania.android.fad7;

import static app.SystemHelper.app;
import static app.SystemHelper.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.content.DialogInterface;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import app.R;

@RunWith(RobolectricTestRunner.class)
public class Fad7Test {

    private ActivityController<HostActivity> controller;
    private HostActivity host;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(HostActivity.class).setup();
        host = controller.get();
    }

    private static AlertDialog show(Fad7 fad7, FragmentManager fragmentManager) {
        fad7.show(fragmentManager);
        idle();
        return (AlertDialog) fad7.getDialog();
    }

    /**
     * Clicks the button and returns the message that the host received.
     */
    private static Message click(AlertDialog dialog, int button, List<Message> hostMessages) {
        hostMessages.clear();
        dialog.getButton(button).performClick();
        idle();
        assertEquals(1, hostMessages.size());
        return hostMessages.get(0);
    }

    @Test
    public void dialogShowsItsTitleMessageAndButtonsAndSendsClicksWithTheTaskId() {
        final Fad7 fad7 = new Fad7(5, host).setTitle(R.string.recent).setMessage("Sure?")
                .setPositiveButton(android.R.string.ok).setNegativeButton(android.R.string.cancel);
        final AlertDialog dialog = show(fad7, host.getSupportFragmentManager());

        assertEquals("Recent", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals("Sure?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(app().getString(android.R.string.ok), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        assertEquals(app().getString(android.R.string.cancel), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());

        final Message msg = click(dialog, DialogInterface.BUTTON_POSITIVE, host.messages);
        assertEquals(-3, msg.what);
        assertEquals(5, msg.arg2);
        assertSame(fad7, msg.obj);
        final AlertDialog other = show(new Fad7(5, host).setNegativeButton(android.R.string.no), host.getSupportFragmentManager());
        assertEquals(Fad7.MSG_NEGATIVE_BUTTON, click(other, DialogInterface.BUTTON_NEGATIVE, host.messages).what);
    }

    @Test
    public void choicesMadeInTheDialogOfAFragmentAreInItsArguments() {
        final HostActivity.HostFragment hostFragment = new HostActivity.HostFragment();
        host.getSupportFragmentManager().beginTransaction().add(R.id.fad7__fragment_container, hostFragment).commitNow();
        final Fad7 multi = new Fad7(1, hostFragment).setMultiChoiceItems(new String[]{"Mon", "Tue"}, new boolean[]{false, true}, null)
                .setPositiveButton(android.R.string.ok);
        AlertDialog dialog = show(multi, hostFragment.getFragmentManager());
        ListView list = dialog.getListView();
        assertEquals("Tue", list.getAdapter().getItem(1).toString());
        list.performItemClick(null, 0, 0);
        assertEquals(-3, click(dialog, DialogInterface.BUTTON_POSITIVE, hostFragment.messages).what);
        assertArrayEquals(new boolean[]{true, true},
                multi.getArguments().getBooleanArray("fa951140-ccbb-4347-9edb-eb7ceb22469c.MULTI_CHOICE_ITEMS_CHECKED_ITEMS"));

        final Fad7 single = new Fad7(2, hostFragment).setSingleChoiceItems(new String[]{"none", "5 min"}, 0, null)
                .setPositiveButton(android.R.string.ok);
        dialog = show(single, hostFragment.getFragmentManager());
        list = dialog.getListView();
        list.performItemClick(null, 1, 1);
        assertEquals(2, click(dialog, DialogInterface.BUTTON_POSITIVE, hostFragment.messages).arg2);
        assertEquals(1, single.getArguments().getInt("fa951140-ccbb-4347-9edb-eb7ceb22469c.SINGLE_CHOICE_ITEMS_CHECKED_ITEM"));
    }

    @Test
    public void settingsAndMessagesToTheHostSurviveRecreation() {
        final Fad7 fad7 = new Fad7().setTaskId(4).addMessengerProviders(host);
        fad7.getArguments().putParcelable("listener", Message.obtain(null, 9));
        host.getSupportFragmentManager().beginTransaction().add(R.id.fad7__fragment_container, fad7).commitNow();
        fad7.getSettings().putInt("position", 12);
        fad7.sendMsg("listener", 1);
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
        assertEquals(4, newHost.messages.get(0).arg2);
        assertSame(newFad7, newHost.messages.get(0).obj);
    }

}
