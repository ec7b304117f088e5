package bratania.android.wls;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The binder of a {@link WakeLockService}, as {@link WakeLockService#onBind(android.content.Intent)} returns it.
 * Shaped as the AIDL compiler writes an interface, for clients in the service's own process.
 */
public interface IWakeLockService extends IInterface {

    /**
     * Registers the listener, which is then told the service's current state.
     */
    void registerEventListener(IWakeLockServiceEventListener listener) throws RemoteException;

    void unregisterEventListener(IWakeLockServiceEventListener listener) throws RemoteException;

    /**
     * @return the value that the service published under the key, or {@code null}.
     */
    Bundle getBundleValue(String key) throws RemoteException;

    /**
     * Base of the service's binder; it has no proxy side, so it serves callers in the same process
     * only.
     */
    abstract class Stub extends Binder implements IWakeLockService {

        /**
         * Must stay equal in attachInterface() and queryLocalInterface(), or asInterface() finds
         * nothing.
         */
        private static final String DESCRIPTOR = "bratania.android.wls.IWakeLockService";

        public Stub() {
            // Registers this binder under DESCRIPTOR so that asInterface() can get it back through
            // queryLocalInterface().
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * @return the service's binder as this interface, or {@code null} for a binder of another kind.
         */
        public static IWakeLockService asInterface(IBinder obj) {
            // queryLocalInterface() gives back only a binder attached in this process; a binder
            // from another process yields null.
            return obj != null ? (IWakeLockService) obj.queryLocalInterface(DESCRIPTOR) : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

    }// Stub

}
