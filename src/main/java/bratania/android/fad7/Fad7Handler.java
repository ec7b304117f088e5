package bratania.android.fad7;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;

import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

/**
 * Handles the messages that {@link Fad7} fragments send through a {@link android.os.Messenger} made
 * with this handler (see {@link MessengerProvider}).
 */
public class Fad7Handler extends Handler {

    /**
     * With no host, no message is dropped for the host's state.
     */
    @Nullable
    private Object host;

    /**
     * Sets the fragment or activity that owns this handler: messages that arrive while the host is
     * no longer added (a fragment) or is finishing (an activity) are dropped.
     *
     * @return this handler.
     */
    @NonNull
    public Fad7Handler setHost(@Nullable Object host) {
        this.host = host;
        return this;
    }

    @Override
    public final void handleMessage(Message msg) {
        // Only messages sent by Fad7.sendMsg carry the source in obj; any other message is
        // dropped.
        if (!(msg.obj instanceof Fad7)) return;
        if (host instanceof Fragment && !((Fragment) host).isAdded()) return;
        if (host instanceof Activity && ((Activity) host).isFinishing()) return;
        // arg2 holds the task id that sendMsg writes.
        handleMessage((Fad7) msg.obj, msg.arg2, msg);
    }

    /**
     * Handles a message.
     *
     * @param src    the fragment that sent the message.
     * @param taskId the task id of the source (see {@link Fad7#setTaskId(int)}).
     * @param msg    the message. Its {@link Message#obj} and {@link Message#arg2} carry the source
     *               and its task id.
     */
    public void handleMessage(@NonNull Fad7 src, int taskId, @NonNull Message msg) {
    }

}
