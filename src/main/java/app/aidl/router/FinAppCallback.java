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
        private static final String DESCRIPTOR = "com.syvonix.lib.applet.ipc.IFinAppCallback";

        static final int TRANSACTION_getPid = 1;
        static final int TRANSACTION_onClose = 2;
        static final int TRANSACTION_reportWithCode = 3;
        static final int TRANSACTION_reportErrorWithCode = 4;
        static final int TRANSACTION_reportDone = 5;
        static final int TRANSACTION_reportError = 6;
        static final int TRANSACTION_reportWithListener = 7;
        static final int TRANSACTION_reportWithCallback = 8;
        static final int TRANSACTION_reportWithExtra = 9;
        static final int TRANSACTION_reportFlags = 10;
        static final int TRANSACTION_reportStatusDetail = 11;
        static final int TRANSACTION_reportFlag = 12;
        static final int TRANSACTION_reportStatus = 13;
        static final int TRANSACTION_reportMessage = 14;
        static final int TRANSACTION_reportList = 15;
        static final int TRANSACTION_wakeupFinApp = 16;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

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
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_getPid: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = getPid();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_onClose: {
                    data.enforceInterface(DESCRIPTOR);
                    onClose();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_reportWithCode: {
                    data.enforceInterface(DESCRIPTOR);
                    reportWithCode(data.readInt() != 0 ? FinAppProcess.CREATOR.createFromParcel(data) : null, data.readString(), data.readString(), data.readInt(), ApiCallback.AidlCallbackStub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_reportErrorWithCode: {
                    data.enforceInterface(DESCRIPTOR);
                    reportErrorWithCode(data.readInt() != 0 ? FinAppProcess.CREATOR.createFromParcel(data) : null, data.readString(), data.readString(), data.readInt(), ApiCallback.AidlCallbackStub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_reportDone: {
                    data.enforceInterface(DESCRIPTOR);
                    reportDone(data.readInt() != 0 ? FinAppProcess.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_reportError: {
                    data.enforceInterface(DESCRIPTOR);
                    reportError(data.readInt() != 0 ? FinAppProcess.CREATOR.createFromParcel(data) : null, data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_reportWithListener: {
                    data.enforceInterface(DESCRIPTOR);
                    reportWithListener(data.readInt() != 0 ? FinAppProcess.CREATOR.createFromParcel(data) : null, BitmapProvider.BitmapCallback.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_reportWithCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    reportWithCallback(data.readInt() != 0 ? FinAppProcess.CREATOR.createFromParcel(data) : null, ApiCallback.AidlCallbackStub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_reportWithExtra: {
                    data.enforceInterface(DESCRIPTOR);
                    reportWithExtra(data.readInt() != 0 ? FinAppProcess.CREATOR.createFromParcel(data) : null, data.readString(), data.readString(), ApiCallback.AidlCallbackStub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_reportFlags: {
                    data.enforceInterface(DESCRIPTOR);
                    reportFlags(data.readInt() != 0 ? FinAppProcess.CREATOR.createFromParcel(data) : null, data.readString(), data.readInt() != 0, data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_reportStatusDetail: {
                    data.enforceInterface(DESCRIPTOR);
                    reportStatusDetail(data.readInt() != 0 ? FinAppProcess.CREATOR.createFromParcel(data) : null, data.readInt() != 0, data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_reportFlag: {
                    data.enforceInterface(DESCRIPTOR);
                    reportFlag(data.readInt() != 0 ? FinAppProcess.CREATOR.createFromParcel(data) : null, data.readString(), data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_reportStatus: {
                    data.enforceInterface(DESCRIPTOR);
                    reportStatus(data.readInt() != 0 ? FinAppProcess.CREATOR.createFromParcel(data) : null, data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_reportMessage: {
                    data.enforceInterface(DESCRIPTOR);
                    reportMessage(data.readInt() != 0 ? FinAppProcess.CREATOR.createFromParcel(data) : null, data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_reportList: {
                    data.enforceInterface(DESCRIPTOR);
                    reportList(data.readString(), data.readArrayList(getClass().getClassLoader()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_wakeupFinApp: {
                    data.enforceInterface(DESCRIPTOR);
                    wakeupFinApp(data.readString());
                    reply.writeNoException();
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        static class Proxy implements FinAppCallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return remote;
            }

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
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onClose() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_onClose, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void reportWithCode(FinAppProcess finAppProcess, String event, String params, int webViewId, ApiCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeProcess(data, finAppProcess);
                    data.writeString(event);
                    data.writeString(params);
                    data.writeInt(webViewId);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    remote.transact(TRANSACTION_reportWithCode, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void reportErrorWithCode(FinAppProcess finAppProcess, String event, String params, int webViewId, ApiCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeProcess(data, finAppProcess);
                    data.writeString(event);
                    data.writeString(params);
                    data.writeInt(webViewId);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    remote.transact(TRANSACTION_reportErrorWithCode, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void reportDone(FinAppProcess finAppProcess) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeProcess(data, finAppProcess);
                    remote.transact(TRANSACTION_reportDone, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void reportError(FinAppProcess finAppProcess, String result) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeProcess(data, finAppProcess);
                    data.writeString(result);
                    remote.transact(TRANSACTION_reportError, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void reportWithListener(FinAppProcess finAppProcess, BitmapProvider provider) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeProcess(data, finAppProcess);
                    data.writeStrongBinder(provider != null ? provider.asBinder() : null);
                    remote.transact(TRANSACTION_reportWithListener, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void reportWithCallback(FinAppProcess finAppProcess, ApiCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeProcess(data, finAppProcess);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    remote.transact(TRANSACTION_reportWithCallback, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void reportWithExtra(FinAppProcess finAppProcess, String name, String params, ApiCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeProcess(data, finAppProcess);
                    data.writeString(name);
                    data.writeString(params);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    remote.transact(TRANSACTION_reportWithExtra, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void reportFlags(FinAppProcess finAppProcess, String appInfo, boolean hasDownloadedApplet, boolean hasNewVersion) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeProcess(data, finAppProcess);
                    data.writeString(appInfo);
                    data.writeInt(hasDownloadedApplet ? 1 : 0);
                    data.writeInt(hasNewVersion ? 1 : 0);
                    remote.transact(TRANSACTION_reportFlags, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void reportStatusDetail(FinAppProcess finAppProcess, boolean hasDownloadedApplet, String title, String message) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeProcess(data, finAppProcess);
                    data.writeInt(hasDownloadedApplet ? 1 : 0);
                    data.writeString(title);
                    data.writeString(message);
                    remote.transact(TRANSACTION_reportStatusDetail, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void reportFlag(FinAppProcess finAppProcess, String appInfo, boolean hasDownloadedApplet) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeProcess(data, finAppProcess);
                    data.writeString(appInfo);
                    data.writeInt(hasDownloadedApplet ? 1 : 0);
                    remote.transact(TRANSACTION_reportFlag, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void reportStatus(FinAppProcess finAppProcess, boolean hasDownloadedApplet) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeProcess(data, finAppProcess);
                    data.writeInt(hasDownloadedApplet ? 1 : 0);
                    remote.transact(TRANSACTION_reportStatus, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void reportMessage(FinAppProcess finAppProcess, String appInfo) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeProcess(data, finAppProcess);
                    data.writeString(appInfo);
                    remote.transact(TRANSACTION_reportMessage, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void reportList(String organId, List<Object> domainCrts) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(organId);
                    data.writeList(domainCrts);
                    remote.transact(TRANSACTION_reportList, data, reply, 0);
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
                    remote.transact(TRANSACTION_wakeupFinApp, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    int getPid() throws RemoteException;

    void onClose() throws RemoteException;

    void reportWithCode(FinAppProcess finAppProcess, String event, String params, int webViewId, ApiCallback callback) throws RemoteException;

    void reportErrorWithCode(FinAppProcess finAppProcess, String event, String params, int webViewId, ApiCallback callback) throws RemoteException;

    void reportDone(FinAppProcess finAppProcess) throws RemoteException;

    void reportError(FinAppProcess finAppProcess, String result) throws RemoteException;

    void reportWithListener(FinAppProcess finAppProcess, BitmapProvider provider) throws RemoteException;

    void reportWithCallback(FinAppProcess finAppProcess, ApiCallback callback) throws RemoteException;

    void reportWithExtra(FinAppProcess finAppProcess, String name, String params, ApiCallback callback) throws RemoteException;

    void reportFlags(FinAppProcess finAppProcess, String appInfo, boolean hasDownloadedApplet, boolean hasNewVersion) throws RemoteException;

    void reportStatusDetail(FinAppProcess finAppProcess, boolean hasDownloadedApplet, String title, String message) throws RemoteException;

    void reportFlag(FinAppProcess finAppProcess, String appInfo, boolean hasDownloadedApplet) throws RemoteException;

    void reportStatus(FinAppProcess finAppProcess, boolean hasDownloadedApplet) throws RemoteException;

    void reportMessage(FinAppProcess finAppProcess, String appInfo) throws RemoteException;

    void reportList(String organId, List<Object> domainCrts) throws RemoteException;

    void wakeupFinApp(String appId) throws RemoteException;
}
