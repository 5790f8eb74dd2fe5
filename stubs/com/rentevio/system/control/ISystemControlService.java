/*
 * Stand-in for the AIDL interface of the device's system control service (a separate system app,
 * not served by any registry). Shaped as aidl generates it: a Stub binder and a Proxy that calls
 * the remote service through transact.
 */
package com.rentevio.system.control;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISystemControlService extends IInterface {

    void shutdown() throws RemoteException;

    void setEnabled(boolean enabled) throws RemoteException;

    abstract class Stub extends Binder implements ISystemControlService {
        private static final String DESCRIPTOR = "com.rentevio.system.control.ISystemControlService";
        static final int TRANSACTION_shutdown = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_setEnabled = IBinder.FIRST_CALL_TRANSACTION + 1;

        public static ISystemControlService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            return new Proxy(obj);
        }

        private static class Proxy implements ISystemControlService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void shutdown() throws RemoteException {
                call(TRANSACTION_shutdown, null);
            }

            @Override
            public void setEnabled(boolean enabled) throws RemoteException {
                call(TRANSACTION_setEnabled, enabled);
            }

            private void call(int code, Boolean arg) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (arg != null) {
                        data.writeInt(arg ? 1 : 0);
                    }
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
