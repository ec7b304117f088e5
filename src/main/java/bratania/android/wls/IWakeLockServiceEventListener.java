package bratania.android.wls;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Listens to a {@link WakeLockService}; register it through {@link IWakeLockService}. Written as the AIDL compiler
 * writes a {@code oneway} interface: calls may arrive on any thread.
 */
public interface IWakeLockServiceEventListener extends IInterface {

    /**
     * @param newState {@code -2} while the service runs commands, {@code -1} when it is idle; services may use other
     *                 values of their own.
     */
    void onStateChanged(int newState) throws RemoteException;

    void onMessage(Message msg) throws RemoteException;

    abstract class Stub extends Binder implements IWakeLockServiceEventListener {

        private static final String DESCRIPTOR = "bratania.android.wls.IWakeLockServiceEventListener";
        static final int TRANSACTION_onStateChanged = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onMessage = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IWakeLockServiceEventListener asInterface(IBinder obj) {
            if (obj == null) return null;
            final IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IWakeLockServiceEventListener) return (IWakeLockServiceEventListener) local;
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onStateChanged:
                    data.enforceInterface(DESCRIPTOR);
                    onStateChanged(data.readInt());
                    return true;
                case TRANSACTION_onMessage:
                    data.enforceInterface(DESCRIPTOR);
                    onMessage(data.readInt() != 0 ? Message.CREATOR.createFromParcel(data) : null);
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IWakeLockServiceEventListener {

            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onStateChanged(int newState) throws RemoteException {
                final Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(newState);
                    remote.transact(TRANSACTION_onStateChanged, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onMessage(Message msg) throws RemoteException {
                final Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (msg != null) {
                        data.writeInt(1);
                        msg.writeToParcel(data, 0);
                    } else data.writeInt(0);
                    remote.transact(TRANSACTION_onMessage, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

        }// Proxy

    }// Stub

}
