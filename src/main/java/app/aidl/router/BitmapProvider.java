/*
 * Returns a Bitmap from one process to another through a Binder callback. The asking side
 * subclasses BitmapCallback, implements onBitmap, and passes the object on as a binder. The other
 * side wraps that binder with asInterface and calls provide. The Proxy flattens the bitmap into a
 * parcel, and onTransact rebuilds it before handing it to onBitmap.
 */
package app.aidl.router;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Hands a captured picture of the applet back to the process that asked for it.
 */
public interface BitmapProvider extends IInterface {

    abstract class BitmapCallback extends Binder implements BitmapProvider {
        private static final String DESCRIPTOR = "com.syvonix.lib.applet.ipc.IBitmapProvider";
        static final int TRANSACTION_provide = 1;

        public BitmapCallback() {
            // Registers this object under the descriptor so that asInterface can find it in the
            // same process.
            attachInterface(this, DESCRIPTOR);
        }

        public static BitmapProvider asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface queryLocalInterface = obj.queryLocalInterface(DESCRIPTOR);
            // A binder from this process returns the callback itself, so provide goes straight to
            // onBitmap with the same Bitmap object and nothing is parceled.
            if (queryLocalInterface == null || !(queryLocalInterface instanceof BitmapProvider)) {
                return new Proxy(obj);
            }
            return (BitmapProvider) queryLocalInterface;
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * The local entry point forwards to onBitmap, so subclasses only implement onBitmap. A
         * null bitmap is passed through unchanged.
         */
        public void provide(Bitmap bitmap) {
            onBitmap(bitmap);
        }

        public abstract void onBitmap(Bitmap bitmap);

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_provide:
                    data.enforceInterface(DESCRIPTOR);
                    // A leading 0 means the sender had no bitmap, and onBitmap receives null. Any
                    // other value means a bitmap follows in the parcel.
                    provide(data.readInt() != 0 ? Bitmap.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        static class Proxy implements BitmapProvider {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return remote;
            }

            public void provide(Bitmap bitmap) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Writes a 1 or 0 presence marker before the bitmap, because the reader needs
                    // it to tell null apart. For example, a null argument writes only the 0.
                    if (bitmap != null) {
                        data.writeInt(1);
                        bitmap.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // The call is two-way, so the sender waits until the other side's provide has
                    // returned.
                    remote.transact(TRANSACTION_provide, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    void provide(Bitmap bitmap) throws RemoteException;
}
