package bratania.android.wls;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Message;
import android.os.RemoteException;

/**
 * Listens to a {@link WakeLockService}; register it through {@link IWakeLockService}. Shaped as the AIDL compiler
 * writes an interface: calls may arrive on any thread.
 */
public interface IWakeLockServiceEventListener extends IInterface {

    /**
     * @param newState {@code -2} while the service runs commands, {@code -1} when it is idle; services may use other
     *                 values of their own.
     */
    void onStateChanged(int newState) throws RemoteException;

    /**
     * Receives the messages that the service passes to sendMessageToListeners().
     */
    void onMessage(Message msg) throws RemoteException;

    /**
     * Its asBinder() is what RemoteCallbackList uses to key and track a registered listener.
     */
    abstract class Stub extends Binder implements IWakeLockServiceEventListener {

        @Override
        public IBinder asBinder() {
            return this;
        }

    }// Stub

}
