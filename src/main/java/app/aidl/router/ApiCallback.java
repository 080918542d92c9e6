/*
 * Carries the outcome of one call between processes over a Binder. The receiving object extends
 * the stub, and its onTransact unpacks each parcel and calls the subclass's onSuccess, onFailure
 * or onCancel. The other process holds a Proxy, which packs the same arguments under the matching
 * transaction code. asInterface picks between the local object and a Proxy, so callers in the same
 * process skip parceling entirely.
 */
package app.aidl.router;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Answer of one call made across the processes: success with a string, failure with a code and a
 * message, or cancel.
 */
public interface ApiCallback extends IInterface {

    abstract class AidlCallbackStub extends Binder implements ApiCallback {
        /**
         * Both sides must use this same descriptor. The Proxy writes it as the interface token,
         * and every case in onTransact checks it with enforceInterface, which rejects a parcel
         * carrying a different token.
         */
        private static final String DESCRIPTOR = "com.syvonix.lib.applet.ipc.IApiCallback";
        /**
         * These codes are part of the wire format shared with the other process. Renumbering them
         * on one side only would send calls to the wrong method.
         */
        static final int TRANSACTION_onSuccess = 1;
        static final int TRANSACTION_onFailure = 2;
        static final int TRANSACTION_onCancel = 3;

        /**
         * attachInterface registers this object under the descriptor so that queryLocalInterface
         * can find it, which is what lets asInterface return it unwrapped.
         */
        public AidlCallbackStub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. A binder that lives in this process and was attached under
         * this descriptor is returned as itself, so its calls run directly. Any other binder is
         * wrapped in a Proxy.
         */
        public static ApiCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface queryLocalInterface = obj.queryLocalInterface(DESCRIPTOR);
            if (queryLocalInterface == null || !(queryLocalInterface instanceof ApiCallback)) {
                return new Proxy(obj);
            }
            return (ApiCallback) queryLocalInterface;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers a descriptor query without checking a token, since the query carries
                // none.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onSuccess:
                    data.enforceInterface(DESCRIPTOR);
                    onSuccess(data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onFailure:
                    data.enforceInterface(DESCRIPTOR);
                    // Arguments are read in the order the Proxy wrote them: the code first, then
                    // the message.
                    onFailure(data.readInt(), data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onCancel:
                    data.enforceInterface(DESCRIPTOR);
                    onCancel();
                    reply.writeNoException();
                    return true;
                default:
                    // Codes not listed here go to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        static class Proxy implements ApiCallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return remote;
            }

            public void onSuccess(String result) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(result);
                    // Flag 0 makes this a two-way call, so the caller blocks until the other side
                    // has run onSuccess and written its reply.
                    remote.transact(TRANSACTION_onSuccess, data, reply, 0);
                    // Rethrows on this side an exception that the receiving side recorded in the
                    // reply.
                    reply.readException();
                } finally {
                    // Both parcels go back to the pool on every path, including when transact
                    // throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onFailure(int code, String message) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(code);
                    data.writeString(message);
                    remote.transact(TRANSACTION_onFailure, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onCancel() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_onCancel, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    void onSuccess(String result) throws RemoteException;

    void onFailure(int code, String message) throws RemoteException;

    void onCancel() throws RemoteException;
}
