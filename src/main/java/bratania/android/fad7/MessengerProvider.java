package bratania.android.fad7;

import android.os.Messenger;

import bratania.android.underdogs.Nullable;

/**
 * Gives the {@link Messenger} through which a source sends its messages to this provider.
 *
 * @param <T> the type of the sources.
 */
public interface MessengerProvider<T> {

    /**
     * @param src the source that is about to send a message.
     * @return the messenger for the source's messages, or {@code null} to receive none.
     */
    @Nullable
    Messenger getMessenger(T src);

}
