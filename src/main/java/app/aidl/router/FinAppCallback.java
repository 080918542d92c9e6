/*
 * Defines the calls that one process makes into an applet screen across a Binder, with a Stub that
 * receives them and a Proxy that sends them. A Proxy method writes the interface token, then its
 * arguments in a fixed order, and makes a blocking two-way transact under its code. The Stub's
 * onTransact checks the token, reads the same fields in the same order and calls the matching
 * abstract method. Answers that arrive separately come back through ApiCallback or BitmapProvider
 * binders carried in the call, and only getPid returns a value in the reply.
 */
package app.aidl.router;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Callback an applet activity registers with the main process service (FinAppAidlServer's
 * registerCallback). The service reaches the applet screen through it: applet info, downloads,
 * close, JS calls, custom events, captures and domain certificates.
 */
public interface FinAppCallback extends IInterface {

    abstract class Stub extends Binder implements FinAppCallback {
        /**
         * Shared with the Proxy and checked by enforceInterface in every case, so a sender using
         * another token has its call rejected.
         */
        private static final String DESCRIPTOR = "com.syvonix.lib.applet.ipc.IFinAppCallback";

        /**
         * These codes must match between the two processes. If the numbers shift on one side only,
         * a call reaches the wrong method and its fields are read with the wrong layout.
         */
        static final int TRANSACTION_getPid = 1;
        static final int TRANSACTION_syncApp = 2;
        static final int TRANSACTION_webSubscribeCallbackHandler = 3;
        static final int TRANSACTION_serviceSubscribeCallbackHandler = 4;
        static final int TRANSACTION_closeApplet = 5;
        static final int TRANSACTION_onNavigateBackApp = 6;
        static final int TRANSACTION_capturePicture = 7;
        static final int TRANSACTION_getCurrentWebViewURL = 8;
        static final int TRANSACTION_callInAppletProcess = 9;
        static final int TRANSACTION_onGetAppletInfoSuccess = 10;
        static final int TRANSACTION_onGetAppletInfoFailure = 11;
        static final int TRANSACTION_onDownloadAppletSuccess = 12;
        static final int TRANSACTION_onDownloadAppletFailure = 13;
        static final int TRANSACTION_onSubpackagesLoad = 14;
        static final int TRANSACTION_syncDomainCrts = 15;
        static final int TRANSACTION_wakeupFinApp = 16;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. A binder from this process that was attached under the
         * descriptor is returned as itself, so its methods run directly on the caller's thread.
         * Any other binder is wrapped in a Proxy.
         */
        public static FinAppCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface queryLocalInterface = obj.queryLocalInterface(DESCRIPTOR);
            if (queryLocalInterface == null || !(queryLocalInterface instanceof FinAppCallback)) {
                return new Proxy(obj);
            }
            return (FinAppCallback) queryLocalInterface;
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * The reads of each code follow the writes of the Proxy method of the same name.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Each case writes writeNoException only after its method returns. An exception thrown
            // by the method leaves the case before that write.
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_getPid: {
                    data.enforceInterface(DESCRIPTOR);
                    // getPid is the only method with a result. The status goes first through
                    // writeNoException, then the int, and the Proxy reads them in that same order.
                    int result = getPid();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_syncApp: {
                    data.enforceInterface(DESCRIPTOR);
                    // syncApp takes no arguments, so only the token is read before it runs.
                    syncApp();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_webSubscribeCallbackHandler: {
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, which keeps these reads in the
                    // written order: marker and process, event, params, webViewId, then the
                    // callback binder. A null binder gives a null callback, because asInterface
                    // returns null for it.
                    webSubscribeCallbackHandler(data.readInt() != 0 ? FinAppProcess.CREATOR.createFromParcel(data) : null, data.readString(), data.readString(), data.readInt(), ApiCallback.AidlCallbackStub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_serviceSubscribeCallbackHandler: {
                    data.enforceInterface(DESCRIPTOR);
                    // Same layout as the web variant. Only the transaction code tells the receiver
                    // which of the two was called.
                    serviceSubscribeCallbackHandler(data.readInt() != 0 ? FinAppProcess.CREATOR.createFromParcel(data) : null, data.readString(), data.readString(), data.readInt(), ApiCallback.AidlCallbackStub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_closeApplet: {
                    data.enforceInterface(DESCRIPTOR);
                    // A 0 marker gives closeApplet a null process.
                    closeApplet(data.readInt() != 0 ? FinAppProcess.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onNavigateBackApp: {
                    data.enforceInterface(DESCRIPTOR);
                    // Reads the marker and process, then the result string, which may arrive as
                    // null.
                    onNavigateBackApp(data.readInt() != 0 ? FinAppProcess.CREATOR.createFromParcel(data) : null, data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_capturePicture: {
                    data.enforceInterface(DESCRIPTOR);
                    // The provider binder is wrapped as a BitmapProvider so the receiving side can
                    // answer through provide. The reply of this call carries no picture.
                    capturePicture(data.readInt() != 0 ? FinAppProcess.CREATOR.createFromParcel(data) : null, BitmapProvider.BitmapCallback.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getCurrentWebViewURL: {
                    data.enforceInterface(DESCRIPTOR);
                    // The reply carries no URL, so any answer has to go through the wrapped
                    // ApiCallback.
                    getCurrentWebViewURL(data.readInt() != 0 ? FinAppProcess.CREATOR.createFromParcel(data) : null, ApiCallback.AidlCallbackStub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_callInAppletProcess: {
                    data.enforceInterface(DESCRIPTOR);
                    // Field order is process, name, params, then callback. Both strings may be
                    // null.
                    callInAppletProcess(data.readInt() != 0 ? FinAppProcess.CREATOR.createFromParcel(data) : null, data.readString(), data.readString(), ApiCallback.AidlCallbackStub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onGetAppletInfoSuccess: {
                    data.enforceInterface(DESCRIPTOR);
                    // The two booleans come as ints after the string, and any non-zero value reads
                    // as true. For example, writes of 1 and 0 arrive as hasDownloadedApplet true
                    // and hasNewVersion false.
                    onGetAppletInfoSuccess(data.readInt() != 0 ? FinAppProcess.CREATOR.createFromParcel(data) : null, data.readString(), data.readInt() != 0, data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onGetAppletInfoFailure: {
                    data.enforceInterface(DESCRIPTOR);
                    // Unlike the success case, the flag comes before the two strings. Both sides
                    // must keep this order rather than copy the success layout.
                    onGetAppletInfoFailure(data.readInt() != 0 ? FinAppProcess.CREATOR.createFromParcel(data) : null, data.readInt() != 0, data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onDownloadAppletSuccess: {
                    data.enforceInterface(DESCRIPTOR);
                    // appInfo is read before the single flag, matching the Proxy's
                    // onDownloadAppletSuccess.
                    onDownloadAppletSuccess(data.readInt() != 0 ? FinAppProcess.CREATOR.createFromParcel(data) : null, data.readString(), data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onDownloadAppletFailure: {
                    data.enforceInterface(DESCRIPTOR);
                    onDownloadAppletFailure(data.readInt() != 0 ? FinAppProcess.CREATOR.createFromParcel(data) : null, data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onSubpackagesLoad: {
                    data.enforceInterface(DESCRIPTOR);
                    onSubpackagesLoad(data.readInt() != 0 ? FinAppProcess.CREATOR.createFromParcel(data) : null, data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_syncDomainCrts: {
                    data.enforceInterface(DESCRIPTOR);
                    // The list is read with the class loader of the runtime Stub class, which the
                    // parcel uses to load the classes of any Parcelable items in it. Like getPid,
                    // syncApp and wakeupFinApp, this call has no FinAppProcess field.
                    syncDomainCrts(data.readString(), data.readArrayList(getClass().getClassLoader()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_wakeupFinApp: {
                    data.enforceInterface(DESCRIPTOR);
                    // appId is the only field, so no process marker is read here.
                    wakeupFinApp(data.readString());
                    reply.writeNoException();
                    return true;
                }
                default:
                    // Codes not listed here go to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        static class Proxy implements FinAppCallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            /**
             * Returns the remote binder, so passing this Proxy on to another process sends the
             * original target rather than a wrapper.
             */
            public IBinder asBinder() {
                return remote;
            }

            /**
             * Writes 1 then the process's own fields, or just 0 for null. Each case in onTransact
             * that takes a process reads this marker with readInt() != 0 before calling
             * FinAppProcess.CREATOR.
             */
            private static void writeProcess(Parcel data, FinAppProcess finAppProcess) {
                if (finAppProcess != null) {
                    data.writeInt(1);
                    finAppProcess.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
            }

            public int getPid() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getPid, data, reply, 0);
                    // readException must run before readInt, because the reply starts with the
                    // status that writeNoException wrote. Reading the int first would return that
                    // status instead of the pid.
                    reply.readException();
                    return reply.readInt();
                } finally {
                    // Both parcels are recycled on every path, including when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            public void syncApp() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_syncApp, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void webSubscribeCallbackHandler(FinAppProcess finAppProcess, String event, String params, int webViewId, ApiCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeProcess(data, finAppProcess);
                    data.writeString(event);
                    data.writeString(params);
                    data.writeInt(webViewId);
                    // A null callback is sent as a null binder rather than failing, and it arrives
                    // as null.
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // Blocks until the receiver's webSubscribeCallbackHandler returns. Any answer
                    // from the handler comes through callback, not through this reply.
                    remote.transact(TRANSACTION_webSubscribeCallbackHandler, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void serviceSubscribeCallbackHandler(FinAppProcess finAppProcess, String event, String params, int webViewId, ApiCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeProcess(data, finAppProcess);
                    data.writeString(event);
                    data.writeString(params);
                    data.writeInt(webViewId);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    remote.transact(TRANSACTION_serviceSubscribeCallbackHandler, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void closeApplet(FinAppProcess finAppProcess) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeProcess(data, finAppProcess);
                    remote.transact(TRANSACTION_closeApplet, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * result is written as it is, and a null string arrives as null.
             */
            public void onNavigateBackApp(FinAppProcess finAppProcess, String result) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeProcess(data, finAppProcess);
                    data.writeString(result);
                    remote.transact(TRANSACTION_onNavigateBackApp, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void capturePicture(FinAppProcess finAppProcess, BitmapProvider provider) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeProcess(data, finAppProcess);
                    // The provider goes across as its binder. The receiver gets a Proxy for it, or
                    // the same object when both sides share a process.
                    data.writeStrongBinder(provider != null ? provider.asBinder() : null);
                    remote.transact(TRANSACTION_capturePicture, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void getCurrentWebViewURL(FinAppProcess finAppProcess, ApiCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeProcess(data, finAppProcess);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    remote.transact(TRANSACTION_getCurrentWebViewURL, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void callInAppletProcess(FinAppProcess finAppProcess, String name, String params, ApiCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeProcess(data, finAppProcess);
                    data.writeString(name);
                    data.writeString(params);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    remote.transact(TRANSACTION_callInAppletProcess, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onGetAppletInfoSuccess(FinAppProcess finAppProcess, String appInfo, boolean hasDownloadedApplet, boolean hasNewVersion) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeProcess(data, finAppProcess);
                    data.writeString(appInfo);
                    // Booleans go as 1 or 0, since the Stub reads them back with readInt() != 0.
                    data.writeInt(hasDownloadedApplet ? 1 : 0);
                    data.writeInt(hasNewVersion ? 1 : 0);
                    remote.transact(TRANSACTION_onGetAppletInfoSuccess, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onGetAppletInfoFailure(FinAppProcess finAppProcess, boolean hasDownloadedApplet, String title, String message) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeProcess(data, finAppProcess);
                    // The flag is written before title and message, matching the Stub's read order
                    // for this code.
                    data.writeInt(hasDownloadedApplet ? 1 : 0);
                    data.writeString(title);
                    data.writeString(message);
                    remote.transact(TRANSACTION_onGetAppletInfoFailure, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onDownloadAppletSuccess(FinAppProcess finAppProcess, String appInfo, boolean hasDownloadedApplet) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeProcess(data, finAppProcess);
                    data.writeString(appInfo);
                    data.writeInt(hasDownloadedApplet ? 1 : 0);
                    remote.transact(TRANSACTION_onDownloadAppletSuccess, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onDownloadAppletFailure(FinAppProcess finAppProcess, boolean hasDownloadedApplet) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeProcess(data, finAppProcess);
                    // After the process, the flag is the only field.
                    data.writeInt(hasDownloadedApplet ? 1 : 0);
                    remote.transact(TRANSACTION_onDownloadAppletFailure, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onSubpackagesLoad(FinAppProcess finAppProcess, String appInfo) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeProcess(data, finAppProcess);
                    data.writeString(appInfo);
                    remote.transact(TRANSACTION_onSubpackagesLoad, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void syncDomainCrts(String organId, List<Object> domainCrts) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(organId);
                    // writeList writes each element together with its type so the receiver can
                    // rebuild it. An element of a type Parcel cannot write throws here, before
                    // transact is reached.
                    data.writeList(domainCrts);
                    remote.transact(TRANSACTION_syncDomainCrts, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void wakeupFinApp(String appId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(appId);
                    // Two-way like every other call here, so the caller waits for wakeupFinApp to
                    // finish in the receiving process.
                    remote.transact(TRANSACTION_wakeupFinApp, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * When called through a Proxy, implementations run on a Binder thread of the receiving process
     * rather than its main thread. A local object returned by asInterface runs on the caller's own
     * thread.
     */
    int getPid() throws RemoteException;

    void syncApp() throws RemoteException;

    void webSubscribeCallbackHandler(FinAppProcess finAppProcess, String event, String params, int webViewId, ApiCallback callback) throws RemoteException;

    void serviceSubscribeCallbackHandler(FinAppProcess finAppProcess, String event, String params, int webViewId, ApiCallback callback) throws RemoteException;

    void closeApplet(FinAppProcess finAppProcess) throws RemoteException;

    void onNavigateBackApp(FinAppProcess finAppProcess, String result) throws RemoteException;

    void capturePicture(FinAppProcess finAppProcess, BitmapProvider provider) throws RemoteException;

    void getCurrentWebViewURL(FinAppProcess finAppProcess, ApiCallback callback) throws RemoteException;

    void callInAppletProcess(FinAppProcess finAppProcess, String name, String params, ApiCallback callback) throws RemoteException;

    void onGetAppletInfoSuccess(FinAppProcess finAppProcess, String appInfo, boolean hasDownloadedApplet, boolean hasNewVersion) throws RemoteException;

    void onGetAppletInfoFailure(FinAppProcess finAppProcess, boolean hasDownloadedApplet, String title, String message) throws RemoteException;

    void onDownloadAppletSuccess(FinAppProcess finAppProcess, String appInfo, boolean hasDownloadedApplet) throws RemoteException;

    void onDownloadAppletFailure(FinAppProcess finAppProcess, boolean hasDownloadedApplet) throws RemoteException;

    void onSubpackagesLoad(FinAppProcess finAppProcess, String appInfo) throws RemoteException;

    /**
     * domainCrts may be null. writeList then writes a null marker, and readArrayList returns null
     * on the other side.
     */
    void syncDomainCrts(String organId, List<Object> domainCrts) throws RemoteException;

    void wakeupFinApp(String appId) throws RemoteException;
}
