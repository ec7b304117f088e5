package bratania.android.fad7;

import android.os.Message;
import android.os.Messenger;

import java.util.ArrayList;
import java.util.List;

/**
 * A host of {@link Fad7} fragments that keeps the messages they send it.
 */
public class HostActivity extends ActivityWithFragments implements MessengerProvider<Fad7> {

    /**
     * Copies of the messages received: {@link Message#obj} is the source, {@link Message#arg2} its
     * task id.
     */
    public final List<Message> messages = new ArrayList<>();
    /**
     * One messenger serves every Fad7 this host holds.
     */
    private final Messenger messenger = new Messenger(new Fad7Handler() {
        @Override
        public void handleMessage(Fad7 src, int taskId, Message msg) {
            super.handleMessage(src, taskId, msg);
            // Copied, because the looper recycles the Message once handleMessage returns.
            messages.add(Message.obtain(msg));
        }
    }.setHost(this));

    @Override
    public Messenger getMessenger(Fad7 src) {
        return messenger;
    }

}
