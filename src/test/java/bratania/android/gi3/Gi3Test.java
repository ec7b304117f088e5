package bratania.android.gi3;

import static app.SystemHelper.app;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.SystemHelper;

@RunWith(RobolectricTestRunner.class)
public class Gi3Test {

    @Test
    public void broadcastsReachTheReceiversRegisteredWithTheirFilters() {
        final List<String> received = new ArrayList<>();
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        };
        Gi3.registerReceiver(app(), receiver, Gi3.newIntentFilter(null, "A", "B"));
        for (String action : asList("A", "C", "B")) Gi3.sendBroadcast(app(), new Intent(action));
        SystemHelper.idle();
        assertEquals(asList("A", "B"), received);

        Gi3.unregisterReceiver(app(), receiver);
        Gi3.sendBroadcast(app(), new Intent("A"));
        SystemHelper.idle();
        assertEquals(asList("A", "B"), received);
    }

}
