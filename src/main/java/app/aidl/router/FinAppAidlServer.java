/*
 * Carries calls between processes for an applet runtime: lifecycle notices, navigation requests,
 * event records, callback registration, and queries that return maps, a session id or a list. Stub
 * is the receiving side. Its onTransact checks the interface token, reads each code's arguments in
 * a fixed order, calls the matching abstract method, then writes a success header and any return
 * value. Proxy2 is the sending side: each method writes the token and the arguments in that same
 * order, calls transact with its code, and reads back the header and the result. asInterface
 * chooses between the local Stub object and a new Proxy2. A Proxy2 call goes to the static
 * defaultImpl when transact returns false and defaultImpl is set.
 */
package app.aidl.router;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.syvonix.lib.applet.client.FinAppTrace;

import java.util.List;
import java.util.Map;

/**
 * Each of the 38 methods below has its own transaction code, 1 through 38. The code and the
 * argument layout must match exactly between the Stub case and the Proxy2 method, because nothing
 * else on the wire ties a written value to the read that consumes it.
 */
public interface FinAppAidlServer extends IInterface {
    /**
     * Receiving side: a concrete subclass supplies the interface methods, and binder delivers each
     * incoming remote call to onTransact. Callers in the same process that get this object from
     * asInterface call the methods directly, with no Parcel involved.
     */
    abstract class Stub extends Binder implements FinAppAidlServer {
        /**
         * Interface token that every Proxy2 method writes first and every switch case checks with
         * enforceInterface. Both sides must hold the identical string, or enforceInterface throws
         * SecurityException before any argument is read.
         */
        private static final String DESCRIPTOR = "com.syvonix.lib.applet.ipc.IFinAppAidlServer";
        /**
         * Named constants cover codes 22 to 29 and 32 to 38. The switch uses literals for 1 to 21,
         * 30 and 31, and Proxy2 passes literals for all codes, so renumbering means editing both
         * the switch and the matching proxy method.
         */
        static final int TRANSACTION_getRegisteredMoreMenuItems = 28;
        static final int TRANSACTION_callInMainProcess = 34;
        static final int TRANSACTION_getSessionId = 35;
        static final int TRANSACTION_getRegisteredNativeViews = 32;
        static final int TRANSACTION_getInnerRegisteredNativeViews = 33;
        static final int TRANSACTION_getDomainCrts = 37;
        static final int TRANSACTION_recordPageShowEvent = 24;
        static final int TRANSACTION_recordAppletStartFailEvent = 22;
        static final int TRANSACTION_remove = 36;
        static final int TRANSACTION_recordPageHideEvent = 25;
        static final int TRANSACTION_recordApmMonitorEvent = 27;
        static final int TRANSACTION_recordAppletCloseEvent = 23;
        static final int TRANSACTION_reportResult = 26;
        static final int TRANSACTION_onRegisteredMoreMenuItemClicked = 29;
        static final int TRANSACTION_downloadSubpackage = 38;

        /**
         * attachInterface binds this object to DESCRIPTOR, so queryLocalInterface on this binder
         * returns the object itself and asInterface in the same process skips marshaling.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Turns a binder from another component into something callable as FinAppAidlServer. A
         * null binder gives null.
         */
        public static FinAppAidlServer asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface queryLocalInterface = obj.queryLocalInterface(DESCRIPTOR);
            // A local object attached under DESCRIPTOR is returned as is, so its methods run as
            // plain Java calls, and returned maps and lists are the implementation's own objects.
            // Any other binder gets a new Proxy2, so each call is marshaled through transact and
            // the results are rebuilt from the reply.
            if (queryLocalInterface == null || !(queryLocalInterface instanceof FinAppAidlServer)) {
                return new Proxy2(obj);
            }
            return (FinAppAidlServer) queryLocalInterface;
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Fallback used by each Proxy2 method when transact reports the code as unhandled; it
         * holds whatever was last stored in Proxy2.defaultImpl and is null unless assigned.
         */
        public static FinAppAidlServer getDefaultImpl() {
            return Proxy2.defaultImpl;
        }

        /**
         * Returns true once a known code has been handled and hands unknown codes to
         * Binder.onTransact. The arguments are the code, the request parcel, the reply parcel and
         * the flags; the flags are passed on only in the default branch.
         */
        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            int i3 = i;
            Parcel parcel3 = parcel;
            // parcel3 is the request and parcel4 the reply. parcel2 and parcel4 are the same
            // object, so writeNoException through one and writeMap or writeString through the
            // other fill one reply in order.
            Parcel parcel4 = parcel2;
            // 1598968902 is the value of IBinder.INTERFACE_TRANSACTION. That request skips the
            // switch and the token check and is answered with DESCRIPTOR alone.
            if (i3 != 1598968902) {
                String str = DESCRIPTOR;
                switch (i3) {
                    case 1:
                        // Each case starts with this check against the token written by
                        // writeInterfaceToken; on a mismatch it throws before any argument is
                        // consumed, so a wrong caller never reaches the implementation.
                        parcel3.enforceInterface(str);
                        // The leading int is a null marker: 0 yields null, and any other value
                        // means a FinAppProcess follows and is rebuilt by its CREATOR.
                        // Proxy2.register writes 1 followed by the object, or 0 alone, so the
                        // reads stay aligned either way.
                        register(parcel3.readInt() != 0 ? FinAppProcess.CREATOR.createFromParcel(parcel3) : null);
                        // The success header is written only after register returns. If register
                        // throws, this line is skipped. Proxy2 reads this header with
                        // readException before anything else in the reply.
                        parcel2.writeNoException();
                        return true;
                    case 2:
                        parcel3.enforceInterface(str);
                        // A single string argument, read with readString, which gives null when
                        // the sender wrote null. Codes 3, 4, 5, 7, 16, 30, 31 and 36 use this same
                        // one-string layout.
                        open(parcel3.readString());
                        parcel2.writeNoException();
                        return true;
                    case 3:
                        parcel3.enforceInterface(str);
                        onAppResume(parcel3.readString());
                        parcel2.writeNoException();
                        return true;
                    case 4:
                        parcel3.enforceInterface(str);
                        pause(parcel3.readString());
                        parcel2.writeNoException();
                        return true;
                    case 5:
                        parcel3.enforceInterface(str);
                        onAppStop(parcel3.readString());
                        parcel2.writeNoException();
                        return true;
                    case 6:
                        parcel3.enforceInterface(str);
                        // Same null-marker layout as code 1, and codes 8 and 9 below reuse it, so
                        // the four FinAppProcess calls differ on the wire only by their code.
                        onAppDestroy(parcel3.readInt() != 0 ? FinAppProcess.CREATOR.createFromParcel(parcel3) : null);
                        parcel2.writeNoException();
                        return true;
                    case 7:
                        parcel3.enforceInterface(str);
                        onAppletSessionInvalid(parcel3.readString());
                        parcel2.writeNoException();
                        return true;
                    case 8:
                        parcel3.enforceInterface(str);
                        syncApp(parcel3.readInt() != 0 ? FinAppProcess.CREATOR.createFromParcel(parcel3) : null);
                        parcel2.writeNoException();
                        return true;
                    case 9:
                        parcel3.enforceInterface(str);
                        update(parcel3.readInt() != 0 ? FinAppProcess.CREATOR.createFromParcel(parcel3) : null);
                        parcel2.writeNoException();
                        return true;
                    case 10:
                        parcel3.enforceInterface(str);
                        // Java evaluates arguments left to right, so the three readString calls
                        // consume the strings in the order Proxy2.navigateToApp wrote them.
                        // Swapping two parameters on only one side would swap the values silently,
                        // with no error.
                        navigateToApp(parcel3.readString(), parcel3.readString(), parcel3.readString());
                        parcel2.writeNoException();
                        return true;
                    case 11:
                        parcel3.enforceInterface(str);
                        // Four strings, consumed left to right in the order
                        // Proxy2.navigateToAppWithApiServer writes them.
                        navigateToAppWithApiServer(parcel3.readString(), parcel3.readString(), parcel3.readString(), parcel3.readString());
                        parcel2.writeNoException();
                        return true;
                    case 12:
                        parcel3.enforceInterface(str);
                        // Same three-string layout as code 10; only the code picks navigateBackApp
                        // over navigateToApp.
                        navigateBackApp(parcel3.readString(), parcel3.readString(), parcel3.readString());
                        parcel2.writeNoException();
                        return true;
                    case 13:
                        parcel3.enforceInterface(str);
                        // Two strings, in the order navigateToAppEncrypted in Proxy2 writes them.
                        navigateToAppEncrypted(parcel3.readString(), parcel3.readString());
                        parcel2.writeNoException();
                        return true;
                    case 14:
                        parcel3.enforceInterface(str);
                        // The callback crosses as a binder. FinAppCallback.Stub.asInterface wraps
                        // it again so the implementation can call back into the registering
                        // process.
                        registerCallback(FinAppCallback.Stub.asInterface(parcel3.readStrongBinder()));
                        parcel2.writeNoException();
                        return true;
                    case 15:
                        parcel3.enforceInterface(str);
                        // Same encoding as code 14: one binder read with readStrongBinder and
                        // wrapped by FinAppCallback.Stub.asInterface before unregisterCallback
                        // sees it.
                        unregisterCallback(FinAppCallback.Stub.asInterface(parcel3.readStrongBinder()));
                        parcel2.writeNoException();
                        return true;
                    case 16:
                        parcel3.enforceInterface(str);
                        recordAppletUsage(parcel3.readString());
                        parcel2.writeNoException();
                        return true;
                    case 17:
                        parcel3.enforceInterface(str);
                        // Code 17 is what Proxy2.traceEvent sends: two strings and a long. Here
                        // those values go to the static FinAppTrace.trace, not to traceEvent on
                        // this object, so a remote traceEvent call ends in FinAppTrace.trace.
                        FinAppTrace.trace(parcel3.readString(), parcel3.readString(), parcel3.readLong());
                        parcel2.writeNoException();
                        return true;
                    case 18:
                        parcel3.enforceInterface(str);
                        Map<String, String> userInfo = getUserInfo();
                        parcel2.writeNoException();
                        // The reply order is the header first and then the map, which is the order
                        // Proxy2.getUserInfo reads them: readException, then readHashMap.
                        parcel4.writeMap(userInfo);
                        return true;
                    case 19:
                        parcel3.enforceInterface(str);
                        // Argument order in the parcel is string, then the null marker and Bitmap,
                        // then the callback binder. The shareAppMessage proxy writes them in this same
                        // order.
                        shareAppMessage(parcel3.readString(), parcel3.readInt() != 0 ? Bitmap.CREATOR.createFromParcel(parcel3) : null, ApiCallback.AidlCallbackStub.asInterface(parcel3.readStrongBinder()));
                        parcel2.writeNoException();
                        return true;
                    case 20:
                        parcel3.enforceInterface(str);
                        // Same reply shape as code 18: the header, then the map written by
                        // writeMap.
                        Map configs = getActivityTransitionAnim();
                        parcel2.writeNoException();
                        parcel4.writeMap(configs);
                        return true;
                    case 21:
                        parcel3.enforceInterface(str);
                        // Twelve fields in this order: two strings, an int, a boolean sent as an
                        // int, three strings, a long, a string, a long and two strings.
                        // recordAppletStartEvent in Proxy2 writes the same sequence.
                        recordAppletStartEvent(parcel3.readString(), parcel3.readString(), parcel3.readInt(), parcel3.readInt() != 0, parcel3.readString(), parcel3.readString(), parcel3.readString(), parcel3.readLong(), parcel3.readString(), parcel3.readLong(), parcel3.readString(), parcel3.readString());
                        parcel2.writeNoException();
                        return true;
                    case TRANSACTION_recordAppletStartFailEvent:
                        parcel3.enforceInterface(str);
                        // Nine fields: two strings, an int, a boolean int, four strings and a
                        // long.
                        recordAppletStartFailEvent(parcel3.readString(), parcel3.readString(), parcel3.readInt(), parcel3.readInt() != 0, parcel3.readString(), parcel3.readString(), parcel3.readString(), parcel3.readString(), parcel3.readLong());
                        parcel2.writeNoException();
                        return true;
                    case TRANSACTION_recordAppletCloseEvent:
                        parcel3.enforceInterface(str);
                        // Eleven fields: two strings, an int, a boolean int, three strings, three
                        // longs in a row and a final string, matching recordAppletCloseEvent in
                        // Proxy2.
                        recordAppletCloseEvent(parcel3.readString(), parcel3.readString(), parcel3.readInt(), parcel3.readInt() != 0, parcel3.readString(), parcel3.readString(), parcel3.readString(), parcel3.readLong(), parcel3.readLong(), parcel3.readLong(), parcel3.readString());
                        parcel2.writeNoException();
                        return true;
                    case TRANSACTION_recordPageShowEvent:
                        parcel3.enforceInterface(str);
                        // Ten fields: two strings, an int, a boolean int, five strings and a
                        // trailing long. recordPageHideEvent for code 25 uses the same shape.
                        recordPageShowEvent(parcel3.readString(), parcel3.readString(), parcel3.readInt(), parcel3.readInt() != 0, parcel3.readString(), parcel3.readString(), parcel3.readString(), parcel3.readString(), parcel3.readString(), parcel3.readLong());
                        parcel2.writeNoException();
                        return true;
                    case TRANSACTION_recordPageHideEvent:
                        parcel3.enforceInterface(str);
                        recordPageHideEvent(parcel3.readString(), parcel3.readString(), parcel3.readInt(), parcel3.readInt() != 0, parcel3.readString(), parcel3.readString(), parcel3.readString(), parcel3.readString(), parcel3.readString(), parcel3.readLong());
                        parcel2.writeNoException();
                        return true;
                    case TRANSACTION_reportResult:
                        parcel3.enforceInterface(str);
                        // Same nine-field layout as code 22, so the code alone decides whether
                        // reportResult or recordAppletStartFailEvent runs. Each proxy must
                        // therefore send its own code.
                        reportResult(parcel3.readString(), parcel3.readString(), parcel3.readInt(), parcel3.readInt() != 0, parcel3.readString(), parcel3.readString(), parcel3.readString(), parcel3.readString(), parcel3.readLong());
                        parcel2.writeNoException();
                        return true;
                    case TRANSACTION_recordApmMonitorEvent:
                        parcel3.enforceInterface(str);
                        // Eleven fields: as in recordPageShowEvent, but with one extra string read after
                        // the long.
                        recordApmMonitorEvent(parcel3.readString(), parcel3.readString(), parcel3.readInt(), parcel3.readInt() != 0, parcel3.readString(), parcel3.readString(), parcel3.readString(), parcel3.readString(), parcel3.readString(), parcel3.readLong(), parcel3.readString());
                        parcel2.writeNoException();
                        return true;
                    case TRANSACTION_getRegisteredMoreMenuItems:
                        parcel3.enforceInterface(str);
                        // A string followed by a callback binder. The reply holds only the success
                        // header, since getRegisteredMoreMenuItems returns nothing.
                        getRegisteredMoreMenuItems(parcel3.readString(), ApiCallback.AidlCallbackStub.asInterface(parcel3.readStrongBinder()));
                        parcel2.writeNoException();
                        return true;
                    case TRANSACTION_onRegisteredMoreMenuItemClicked:
                        parcel3.enforceInterface(str);
                        // Four strings, then the Bitmap null marker with an optional Bitmap, then
                        // the callback binder. This matches the write order in
                        // onRegisteredMoreMenuItemClicked in Proxy2.
                        onRegisteredMoreMenuItemClicked(parcel3.readString(), parcel3.readString(), parcel3.readString(), parcel3.readString(), parcel3.readInt() != 0 ? Bitmap.CREATOR.createFromParcel(parcel3) : null, ApiCallback.AidlCallbackStub.asInterface(parcel3.readStrongBinder()));
                        parcel2.writeNoException();
                        return true;
                    case 30:
                        parcel3.enforceInterface(str);
                        // One string for restartApplet; code 31 below has the same layout for
                        // onNavigationBarCloseButtonClicked.
                        restartApplet(parcel3.readString());
                        parcel2.writeNoException();
                        return true;
                    case 31:
                        parcel3.enforceInterface(str);
                        onNavigationBarCloseButtonClicked(parcel3.readString());
                        parcel2.writeNoException();
                        return true;
                    case TRANSACTION_getRegisteredNativeViews:
                        parcel3.enforceInterface(str);
                        Map<String, String> settings = getRegisteredNativeViews();
                        parcel2.writeNoException();
                        // Same reply shape as code 18, with the header before the map.
                        parcel4.writeMap(settings);
                        return true;
                    case TRANSACTION_getInnerRegisteredNativeViews:
                        parcel3.enforceInterface(str);
                        // Identical handling to code 32; only the implementation method differs.
                        Map states = getInnerRegisteredNativeViews();
                        parcel2.writeNoException();
                        parcel4.writeMap(states);
                        return true;
                    case TRANSACTION_callInMainProcess:
                        parcel3.enforceInterface(str);
                        // Two strings and then a callback binder; code 38 below uses the same
                        // layout. In both, nothing but the header is written back.
                        callInMainProcess(parcel3.readString(), parcel3.readString(), ApiCallback.AidlCallbackStub.asInterface(parcel3.readStrongBinder()));
                        parcel2.writeNoException();
                        return true;
                    case TRANSACTION_getSessionId:
                        parcel3.enforceInterface(str);
                        String sessionId = getSessionId();
                        parcel2.writeNoException();
                        // The string goes after the header, and Proxy2.getSessionId reads it with
                        // readString after readException.
                        parcel4.writeString(sessionId);
                        return true;
                    case TRANSACTION_remove:
                        parcel3.enforceInterface(str);
                        remove(parcel3.readString());
                        parcel2.writeNoException();
                        return true;
                    case TRANSACTION_getDomainCrts:
                        parcel3.enforceInterface(str);
                        List queryList = getDomainCrts(parcel3.readString());
                        parcel2.writeNoException();
                        // writeList sends the list after the header, and Proxy2.getDomainCrts
                        // rebuilds it with readArrayList.
                        parcel4.writeList(queryList);
                        return true;
                    case TRANSACTION_downloadSubpackage:
                        parcel3.enforceInterface(str);
                        downloadSubpackage(parcel3.readString(), parcel3.readString(), ApiCallback.AidlCallbackStub.asInterface(parcel3.readStrongBinder()));
                        parcel2.writeNoException();
                        return true;
                    default:
                        // Binder.onTransact handles the framework's own codes and returns false
                        // for the rest. A false result from a remote transact is what sends a
                        // Proxy2 call to defaultImpl.
                        return super.onTransact(i, parcel, parcel2, i2);
                }
            } else {
                // Answers the descriptor query with DESCRIPTOR only: no success header is written
                // first, unlike the switch cases.
                parcel4.writeString(DESCRIPTOR);
                return true;
            }
        }

        /**
         * Sending side for a binder in another process. Each method obtains a request and a reply
         * Parcel from the pool, then writes DESCRIPTOR and the arguments. It calls transact with
         * flags 0, so the call blocks until the reply arrives. It then reads the header and any
         * result, and recycles both parcels in finally.
         */
        public static class Proxy2 implements FinAppAidlServer {
            /**
             * Static and shared by all Proxy2 instances. Each method reads it through
             * Stub.getDefaultImpl at call time, so an assignment takes effect for the next call on
             * any proxy.
             */
            public static FinAppAidlServer defaultImpl;
            /**
             * Set once by the constructor; every method transacts on it, and asBinder returns it.
             */
            public IBinder remote;

            public Proxy2(IBinder obj) {
                this.remote = obj;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            /**
             * Code 1: writes the marker 1 and the FinAppProcess fields, or 0 alone for null. This
             * is the layout case 1 reads.
             */
            public void register(FinAppProcess finAppProcess) {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (finAppProcess != null) {
                        obtain.writeInt(1);
                        finAppProcess.writeToParcel(obtain, 0);
                    } else {
                        obtain.writeInt(0);
                    }
                    // Flags 0 makes this a two-way call that returns after the other side has
                    // filled the reply. The returned boolean is false when the other side did not
                    // handle the code.
                    boolean transact = this.remote.transact(1, obtain, obtain2, 0);
                    // When transact returns true, or when no default is set, the reply is read.
                    // Only when the code went unhandled and defaultImpl exists does the same call
                    // go to defaultImpl, and in that case the reply parcel is never read.
                    if (transact || Stub.getDefaultImpl() == null) {
                        // readException rethrows an exception the other side reported in the
                        // reply; otherwise it consumes the header written by writeNoException.
                        obtain2.readException();
                    } else {
                        Stub.getDefaultImpl().register(finAppProcess);
                    }
                } catch (RemoteException e) {
                    // A RemoteException, such as DeadObjectException when the remote process has
                    // died, leaves as the same object thrown unchecked, because register declares
                    // no checked exceptions.
                    throw sneakyThrow(e);
                } finally {
                    obtain2.recycle();
                    // Both parcels return to the pool on every path: success, fallback or
                    // exception. Neither may be touched after recycle.
                    obtain.recycle();
                }
            }

            /**
             * Code 2, one string. If the code is unhandled and defaultImpl is set,
             * defaultImpl.open gets the same string.
             */
            public void open(String str) {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(Stub.DESCRIPTOR);
                    obtain.writeString(str);
                    boolean transact = this.remote.transact(2, obtain, obtain2, 0);
                    if (transact || Stub.getDefaultImpl() == null) {
                        obtain2.readException();
                    } else {
                        Stub.getDefaultImpl().open(str);
                    }
                } catch (RemoteException e) {
                    throw sneakyThrow(e);
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            /**
             * Code 3, one string, with the same send, fallback and recycle steps as open.
             */
            public void onAppResume(String str) {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(Stub.DESCRIPTOR);
                    obtain.writeString(str);
                    boolean transact = this.remote.transact(3, obtain, obtain2, 0);
                    if (transact || Stub.getDefaultImpl() == null) {
                        obtain2.readException();
                    } else {
                        Stub.getDefaultImpl().onAppResume(str);
                    }
                } catch (RemoteException e) {
                    throw sneakyThrow(e);
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            /**
             * Code 4, one string; a RemoteException is rethrown unchecked because pause declares
             * none.
             */
            public void pause(String str) {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(Stub.DESCRIPTOR);
                    obtain.writeString(str);
                    boolean transact = this.remote.transact(4, obtain, obtain2, 0);
                    if (transact || Stub.getDefaultImpl() == null) {
                        obtain2.readException();
                    } else {
                        Stub.getDefaultImpl().pause(str);
                    }
                } catch (RemoteException e) {
                    throw sneakyThrow(e);
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            /**
             * Code 5, one string, laid out as in open.
             */
            public void onAppStop(String str) {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(Stub.DESCRIPTOR);
                    obtain.writeString(str);
                    boolean transact = this.remote.transact(5, obtain, obtain2, 0);
                    if (transact || Stub.getDefaultImpl() == null) {
                        obtain2.readException();
                    } else {
                        Stub.getDefaultImpl().onAppStop(str);
                    }
                } catch (RemoteException e) {
                    throw sneakyThrow(e);
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            /**
             * Code 6, with the same null-marker layout as register. A null argument goes out as
             * the single int 0, and case 6 turns it back into null.
             */
            public void onAppDestroy(FinAppProcess finAppProcess) {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (finAppProcess != null) {
                        obtain.writeInt(1);
                        finAppProcess.writeToParcel(obtain, 0);
                    } else {
                        obtain.writeInt(0);
                    }
                    boolean transact = this.remote.transact(6, obtain, obtain2, 0);
                    if (transact || Stub.getDefaultImpl() == null) {
                        obtain2.readException();
                    } else {
                        Stub.getDefaultImpl().onAppDestroy(finAppProcess);
                    }
                } catch (RemoteException e) {
                    throw sneakyThrow(e);
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            /**
             * Code 7, one string.
             */
            public void onAppletSessionInvalid(String str) {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(Stub.DESCRIPTOR);
                    obtain.writeString(str);
                    boolean transact = this.remote.transact(7, obtain, obtain2, 0);
                    if (transact || Stub.getDefaultImpl() == null) {
                        obtain2.readException();
                    } else {
                        Stub.getDefaultImpl().onAppletSessionInvalid(str);
                    }
                } catch (RemoteException e) {
                    throw sneakyThrow(e);
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            /**
             * Code 8, laid out like register; a null FinAppProcess is sent as marker 0.
             */
            public void syncApp(FinAppProcess finAppProcess) {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (finAppProcess != null) {
                        obtain.writeInt(1);
                        finAppProcess.writeToParcel(obtain, 0);
                    } else {
                        obtain.writeInt(0);
                    }
                    boolean transact = this.remote.transact(8, obtain, obtain2, 0);
                    if (transact || Stub.getDefaultImpl() == null) {
                        obtain2.readException();
                    } else {
                        Stub.getDefaultImpl().syncApp(finAppProcess);
                    }
                } catch (RemoteException e) {
                    throw sneakyThrow(e);
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            /**
             * Code 9; the fourth FinAppProcess call with this layout, alongside codes 1, 6 and 8.
             */
            public void update(FinAppProcess finAppProcess) {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (finAppProcess != null) {
                        obtain.writeInt(1);
                        finAppProcess.writeToParcel(obtain, 0);
                    } else {
                        obtain.writeInt(0);
                    }
                    boolean transact = this.remote.transact(9, obtain, obtain2, 0);
                    if (transact || Stub.getDefaultImpl() == null) {
                        obtain2.readException();
                    } else {
                        Stub.getDefaultImpl().update(finAppProcess);
                    }
                } catch (RemoteException e) {
                    throw sneakyThrow(e);
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            /**
             * Code 10: the three strings go out in parameter order, and case 10 reads them back
             * left to right.
             */
            public void navigateToApp(String str, String str2, String str3) {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(Stub.DESCRIPTOR);
                    obtain.writeString(str);
                    obtain.writeString(str2);
                    obtain.writeString(str3);
                    boolean transact = this.remote.transact(10, obtain, obtain2, 0);
                    if (transact || Stub.getDefaultImpl() == null) {
                        obtain2.readException();
                    } else {
                        Stub.getDefaultImpl().navigateToApp(str, str2, str3);
                    }
                } catch (RemoteException e) {
                    throw sneakyThrow(e);
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            /**
             * Code 11: four strings in parameter order.
             */
            public void navigateToAppWithApiServer(String str, String str2, String str3, String str4) {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(Stub.DESCRIPTOR);
                    obtain.writeString(str);
                    obtain.writeString(str2);
                    obtain.writeString(str3);
                    obtain.writeString(str4);
                    boolean transact = this.remote.transact(11, obtain, obtain2, 0);
                    if (transact || Stub.getDefaultImpl() == null) {
                        obtain2.readException();
                    } else {
                        Stub.getDefaultImpl().navigateToAppWithApiServer(str, str2, str3, str4);
                    }
                } catch (RemoteException e) {
                    throw sneakyThrow(e);
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            /**
             * Code 12: the same three-string layout as navigateToApp under a different code.
             */
            public void navigateBackApp(String str, String str2, String str3) {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(Stub.DESCRIPTOR);
                    obtain.writeString(str);
                    obtain.writeString(str2);
                    obtain.writeString(str3);
                    boolean transact = this.remote.transact(12, obtain, obtain2, 0);
                    if (transact || Stub.getDefaultImpl() == null) {
                        obtain2.readException();
                    } else {
                        Stub.getDefaultImpl().navigateBackApp(str, str2, str3);
                    }
                } catch (RemoteException e) {
                    throw sneakyThrow(e);
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            /**
             * Code 13. This method declares RemoteException and has no catch, so a failed transact
             * reaches the caller as a checked exception.
             */
            public void navigateToAppEncrypted(String str, String str2) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(Stub.DESCRIPTOR);
                    obtain.writeString(str);
                    obtain.writeString(str2);
                    boolean transact = this.remote.transact(13, obtain, obtain2, 0);
                    if (transact || Stub.getDefaultImpl() == null) {
                        obtain2.readException();
                    } else {
                        Stub.getDefaultImpl().navigateToAppEncrypted(str, str2);
                    }
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            /**
             * Code 14. A null callback is sent as a null binder; otherwise its asBinder() is sent,
             * and case 14 wraps it again with FinAppCallback.Stub.asInterface.
             */
            public void registerCallback(FinAppCallback finAppCallback) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(Stub.DESCRIPTOR);
                    IBinder iBinder = null;
                    if (finAppCallback != null) {
                        iBinder = finAppCallback.asBinder();
                    }
                    obtain.writeStrongBinder(iBinder);
                    if (this.remote.transact(14, obtain, obtain2, 0) || Stub.getDefaultImpl() == null) {
                        obtain2.readException();
                    } else {
                        Stub.getDefaultImpl().registerCallback(finAppCallback);
                    }
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            /**
             * Code 15, encoded like registerCallback. Unlike registerCallback, a RemoteException
             * here is rethrown unchecked.
             */
            public void unregisterCallback(FinAppCallback finAppCallback) {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(Stub.DESCRIPTOR);
                    obtain.writeStrongBinder(finAppCallback != null ? finAppCallback.asBinder() : null);
                    boolean transact = this.remote.transact(15, obtain, obtain2, 0);
                    if (transact || Stub.getDefaultImpl() == null) {
                        obtain2.readException();
                    } else {
                        Stub.getDefaultImpl().unregisterCallback(finAppCallback);
                    }
                } catch (RemoteException e) {
                    throw sneakyThrow(e);
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            /**
             * Code 16, one string.
             */
            public void recordAppletUsage(String str) {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(Stub.DESCRIPTOR);
                    obtain.writeString(str);
                    boolean transact = this.remote.transact(16, obtain, obtain2, 0);
                    if (transact || Stub.getDefaultImpl() == null) {
                        obtain2.readException();
                    } else {
                        Stub.getDefaultImpl().recordAppletUsage(str);
                    }
                } catch (RemoteException e) {
                    throw sneakyThrow(e);
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            /**
             * Code 17: two strings and a long. The receiving Stub passes them to
             * FinAppTrace.trace. On fallback, the same three values go to defaultImpl.traceEvent.
             */
            public void traceEvent(String str, String str2, long j) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(Stub.DESCRIPTOR);
                    obtain.writeString(str);
                    obtain.writeString(str2);
                    obtain.writeLong(j);
                    boolean transact = this.remote.transact(17, obtain, obtain2, 0);
                    if (transact || Stub.getDefaultImpl() == null) {
                        obtain2.readException();
                    } else {
                        Stub.getDefaultImpl().traceEvent(str, str2, j);
                    }
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            /**
             * Code 18, with no arguments after the token. A RemoteException propagates as checked,
             * since getUserInfo declares it.
             */
            public Map getUserInfo() throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (this.remote.transact(18, obtain, obtain2, 0) || Stub.getDefaultImpl() == null) {
                        obtain2.readException();
                        // The header is read first, then the map. readHashMap uses this class's
                        // loader to rebuild any values that need a class lookup, and it returns a
                        // new map built from the reply.
                        return obtain2.readHashMap(getClass().getClassLoader());
                    }
                    return Stub.getDefaultImpl().getUserInfo();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            /**
             * Code 19. The write order is the string, the Bitmap marker and the Bitmap, then the
             * callback binder, which is exactly the order case 19 reads.
             */
            public void shareAppMessage(String str, Bitmap bitmap, ApiCallback apiCallback) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(Stub.DESCRIPTOR);
                    obtain.writeString(str);
                    if (bitmap != null) {
                        obtain.writeInt(1);
                        bitmap.writeToParcel(obtain, 0);
                    } else {
                        obtain.writeInt(0);
                    }
                    IBinder iBinder = null;
                    if (apiCallback != null) {
                        iBinder = apiCallback.asBinder();
                    }
                    obtain.writeStrongBinder(iBinder);
                    if (this.remote.transact(19, obtain, obtain2, 0) || Stub.getDefaultImpl() == null) {
                        obtain2.readException();
                    } else {
                        Stub.getDefaultImpl().shareAppMessage(str, bitmap, apiCallback);
                    }
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            /**
             * Code 20: the reply is read like getUserInfo, but a RemoteException is rethrown
             * unchecked.
             */
            public Map getActivityTransitionAnim() {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (this.remote.transact(20, obtain, obtain2, 0) || Stub.getDefaultImpl() == null) {
                        obtain2.readException();
                        return obtain2.readHashMap(getClass().getClassLoader());
                    }
                    return Stub.getDefaultImpl().getActivityTransitionAnim();
                } catch (RemoteException e) {
                    throw sneakyThrow(e);
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            /**
             * Code 21. The write order below must match the reads in case 21. For example,
             * success=true is sent as the int 1 and comes back as true through readInt() != 0,
             * while false is sent as 0.
             */
            public void recordAppletStartEvent(String appId, String sessionId, int result,
                                         boolean success,
                                         String event, String pageName, String openType,
                                         long time, String openParam, long displays, String msg,
                                         String url) throws RemoteException {

                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(Stub.DESCRIPTOR);
                    obtain.writeString(appId);
                    obtain.writeString(sessionId);
                    obtain.writeInt(result);
                    obtain.writeInt(success ? 1 : 0);
                    obtain.writeString(event);
                    obtain.writeString(pageName);
                    obtain.writeString(openType);
                    obtain.writeLong(time);
                    obtain.writeString(openParam);
                    obtain.writeLong(displays);
                    obtain.writeString(msg);
                    obtain.writeString(url);

                    if (this.remote.transact(21, obtain, obtain2, 0) || Stub.getDefaultImpl() == null) {
                        obtain2.readException();
                    } else {
                        Stub.getDefaultImpl().recordAppletStartEvent(appId, sessionId,
                                result, success, event, pageName, openType,
                                time, openParam, displays, msg, url);
                    }
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            /**
             * Code 22: two strings, the int, the boolean as 1 or 0, four strings and the long.
             */
            public void recordAppletStartFailEvent(String appId, String sessionId, int result,
                                     boolean success,String msg,String event, String extra,
                                     String str5, long time) throws RemoteException {

                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(Stub.DESCRIPTOR);
                    obtain.writeString(appId);
                    obtain.writeString(sessionId);
                    obtain.writeInt(result);
                    obtain.writeInt(success? 1 : 0);
                    obtain.writeString(msg);
                    obtain.writeString(event);
                    obtain.writeString(extra);
                    obtain.writeString(str5);
                    obtain.writeLong(time);

                    if (this.remote.transact(22, obtain, obtain2, 0) || Stub.getDefaultImpl() == null) {
                        obtain2.readException();
                    } else {
                        Stub.getDefaultImpl().recordAppletStartFailEvent(appId,sessionId,result,success,msg,
                                event,extra,str5,time);
                    }
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            /**
             * Code 23. Eleven values: the three longs go out back to back after the third string,
             * and msg is written last.
             */
            public void recordAppletCloseEvent(String appId, String sessionId, int result, boolean success, String consume,
                                             String method, String url, long blockLength, long requestInTime,
                                             long responseInTime, String msg) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(Stub.DESCRIPTOR);
                    obtain.writeString(appId);
                    obtain.writeString(sessionId);
                    obtain.writeInt(result);
                    obtain.writeInt(success ? 1 : 0);
                    obtain.writeString(consume);
                    obtain.writeString(method);
                    obtain.writeString(url);
                    obtain.writeLong(blockLength);
                    obtain.writeLong(requestInTime);
                    obtain.writeLong(responseInTime);
                    obtain.writeString(msg);

                    if (this.remote.transact(23, obtain, obtain2, 0) || Stub.getDefaultImpl() == null) {
                        obtain2.readException();
                    } else {
                        Stub.getDefaultImpl().recordAppletCloseEvent(appId, sessionId, result, success, consume,
                                method, url, blockLength, requestInTime, responseInTime, msg);
                    }
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            /**
             * Code 24: ten values, with the long written last.
             */
            public void recordPageShowEvent(String appId, String sessionId, int result, boolean success,
                                     String event, String extra, String str5, String msg,
                                     String bundle, long time) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(Stub.DESCRIPTOR);
                    obtain.writeString(appId);
                    obtain.writeString(sessionId);
                    obtain.writeInt(result);
                    obtain.writeInt(success ? 1 : 0);
                    obtain.writeString(event);
                    obtain.writeString(extra);
                    obtain.writeString(str5);
                    obtain.writeString(msg);
                    obtain.writeString(bundle);
                    obtain.writeLong(time);

                    if (this.remote.transact(24, obtain, obtain2, 0) || Stub.getDefaultImpl() == null) {
                        obtain2.readException();
                    } else {
                        Stub.getDefaultImpl().recordPageShowEvent(appId, sessionId, result, success,
                                event, extra, str5, msg, bundle, time);
                    }
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            /**
             * Code 25. The parameter names differ from recordPageShowEvent, but the wire layout is
             * the same ten values in the same order. Only the code separates the two.
             */
            public void recordPageHideEvent(String str, String str2, int result, boolean success,
                                     String pageName, String event, String key,
                                     String value, String openType, long time) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(Stub.DESCRIPTOR);
                    obtain.writeString(str);
                    obtain.writeString(str2);
                    obtain.writeInt(result);
                    obtain.writeInt(success ? 1 : 0);
                    obtain.writeString(pageName);
                    obtain.writeString(event);
                    obtain.writeString(key);
                    obtain.writeString(value);
                    obtain.writeString(openType);
                    obtain.writeLong(time);

                    if (this.remote.transact(25, obtain, obtain2, 0) || Stub.getDefaultImpl() == null) {
                        obtain2.readException();
                    } else {
                        Stub.getDefaultImpl().recordPageHideEvent(str, str2, result, success, pageName, event,
                                key, value, openType, time);
                    }
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            /**
             * Code 26, laid out like recordAppletStartFailEvent. It declares no RemoteException,
             * so it catches one and rethrows it unchecked.
             */
            public void reportResult(String str, String str2, int result, boolean success,
                                     String msg, String event, String extra,
                                     String str5, long time) {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(Stub.DESCRIPTOR);
                    obtain.writeString(str);
                    obtain.writeString(str2);
                    obtain.writeInt(result);
                    obtain.writeInt(success ? 1 : 0);
                    obtain.writeString(msg);
                    obtain.writeString(event);
                    obtain.writeString(extra);
                    obtain.writeString(str5);
                    obtain.writeLong(time);

                    if (this.remote.transact(26, obtain, obtain2, 0) || Stub.getDefaultImpl() == null) {
                        obtain2.readException();
                    } else {
                        Stub.getDefaultImpl().reportResult(str, str2, result, success, msg, event, extra, str5, time);
                    }
                } catch (RemoteException e) {
                    throw sneakyThrow(e);
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            /**
             * Code 27: the same first ten values as recordPageShowEvent, with one more string
             * after the long.
             */
            public void recordApmMonitorEvent(String appId, String sessionId, int result, boolean success,
                                           String event, String category, String key, String value,
                                           String str9, long time, String bundle) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(Stub.DESCRIPTOR);
                    obtain.writeString(appId);
                    obtain.writeString(sessionId);
                    obtain.writeInt(result);
                    obtain.writeInt(success ? 1 : 0);
                    obtain.writeString(event);
                    obtain.writeString(category);
                    obtain.writeString(key);
                    obtain.writeString(value);
                    obtain.writeString(str9);
                    obtain.writeLong(time);
                    obtain.writeString(bundle);

                    if (this.remote.transact(27, obtain, obtain2, 0) || Stub.getDefaultImpl() == null) {
                        obtain2.readException();
                    } else {
                        Stub.getDefaultImpl().recordApmMonitorEvent(appId, sessionId, result, success, event,
                                category, key, value, str9, time, bundle);
                    }
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            /**
             * Code 28: the app id string, then the callback binder, or a null binder when
             * apiCallback is null.
             */
            public void getRegisteredMoreMenuItems(String appId, ApiCallback apiCallback) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(Stub.DESCRIPTOR);
                    obtain.writeString(appId);
                    IBinder iBinder = null;
                    if (apiCallback != null) {
                        iBinder = apiCallback.asBinder();
                    }
                    obtain.writeStrongBinder(iBinder);

                    if (this.remote.transact(28, obtain, obtain2, 0) || Stub.getDefaultImpl() == null) {
                        obtain2.readException();
                    } else {
                        Stub.getDefaultImpl().getRegisteredMoreMenuItems(appId, apiCallback);
                    }
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            /**
             * Code 29. The interface declares RemoteException here, but this override catches it
             * and rethrows it unchecked, which Java allows because an override may declare fewer
             * exceptions.
             */
            public void onRegisteredMoreMenuItemClicked(String appId, String sessionId, String openType, String event,
                                         Bitmap bitmap, ApiCallback apiCallback) {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(Stub.DESCRIPTOR);
                    obtain.writeString(appId);
                    obtain.writeString(sessionId);
                    obtain.writeString(openType);
                    obtain.writeString(event);
                    if (bitmap != null) {
                        obtain.writeInt(1);
                        bitmap.writeToParcel(obtain, 0);
                    } else {
                        obtain.writeInt(0);
                    }
                    IBinder iBinder = null;
                    if (apiCallback != null) {
                        iBinder = apiCallback.asBinder();
                    }
                    obtain.writeStrongBinder(iBinder);

                    if (this.remote.transact(29, obtain, obtain2, 0) || Stub.getDefaultImpl() == null) {
                        obtain2.readException();
                    } else {
                        Stub.getDefaultImpl().onRegisteredMoreMenuItemClicked(appId, sessionId, openType, event, bitmap, apiCallback);
                    }
                } catch (RemoteException e) {
                    throw sneakyThrow(e);
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            /**
             * Code 30, one string; a RemoteException propagates as checked.
             */
            public void restartApplet(String attr1) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(Stub.DESCRIPTOR);
                    obtain.writeString(attr1);

                    if (this.remote.transact(30, obtain, obtain2, 0) || Stub.getDefaultImpl() == null) {
                        obtain2.readException();
                    } else {
                        Stub.getDefaultImpl().restartApplet(attr1);
                    }
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            /**
             * Code 31, one string, laid out as in restartApplet.
             */
            public void onNavigationBarCloseButtonClicked(String appId) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(Stub.DESCRIPTOR);
                    obtain.writeString(appId);

                    if (this.remote.transact(31, obtain, obtain2, 0) || Stub.getDefaultImpl() == null) {
                        obtain2.readException();
                    } else {
                        Stub.getDefaultImpl().onNavigationBarCloseButtonClicked(appId);
                    }
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            /**
             * Code 32, with no arguments after the token; the map is read after the header.
             */
            public Map getRegisteredNativeViews() {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(Stub.DESCRIPTOR);

                    if (this.remote.transact(32, obtain, obtain2, 0) || Stub.getDefaultImpl() == null) {
                        obtain2.readException();
                        return obtain2.readHashMap(getClass().getClassLoader());
                    } else {
                        return Stub.getDefaultImpl().getRegisteredNativeViews();
                    }
                } catch (RemoteException e) {
                    throw sneakyThrow(e);
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            /**
             * Code 33, handled the same way as getRegisteredNativeViews.
             */
            public Map getInnerRegisteredNativeViews() {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(Stub.DESCRIPTOR);

                    if (this.remote.transact(33, obtain, obtain2, 0) || Stub.getDefaultImpl() == null) {
                        obtain2.readException();
                        return obtain2.readHashMap(getClass().getClassLoader());
                    } else {
                        return Stub.getDefaultImpl().getInnerRegisteredNativeViews();
                    }
                } catch (RemoteException e) {
                    throw sneakyThrow(e);
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            /**
             * Code 34: two strings, then the callback binder or a null binder.
             */
            public void callInMainProcess(String appId, String str2, ApiCallback apiCallback) {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(Stub.DESCRIPTOR);
                    obtain.writeString(appId);
                    obtain.writeString(str2);
                    IBinder iBinder = null;
                    if (apiCallback != null) {
                        iBinder = apiCallback.asBinder();
                    }
                    obtain.writeStrongBinder(iBinder);

                    if (this.remote.transact(34, obtain, obtain2, 0) || Stub.getDefaultImpl() == null) {
                        obtain2.readException();
                    } else {
                        Stub.getDefaultImpl().callInMainProcess(appId, str2, apiCallback);
                    }
                } catch (RemoteException e) {
                    throw sneakyThrow(e);
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            /**
             * Code 35. On fallback the string comes straight from defaultImpl, and the reply is
             * not read.
             */
            public String getSessionId() {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(Stub.DESCRIPTOR);

                    if (this.remote.transact(35, obtain, obtain2, 0) || Stub.getDefaultImpl() == null) {
                        obtain2.readException();
                        return obtain2.readString();
                    } else {
                        return Stub.getDefaultImpl().getSessionId();
                    }
                } catch (RemoteException e) {
                    throw sneakyThrow(e);
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            /**
             * Code 36, one string.
             */
            public void remove(String appId) {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(Stub.DESCRIPTOR);
                    obtain.writeString(appId);

                    if (this.remote.transact(36, obtain, obtain2, 0) || Stub.getDefaultImpl() == null) {
                        obtain2.readException();
                    } else {
                        Stub.getDefaultImpl().remove(appId);
                    }
                } catch (RemoteException e) {
                    throw sneakyThrow(e);
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            /**
             * Code 37. A string goes out, and the list comes back after the header.
             */
            public List getDomainCrts(String value) {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(Stub.DESCRIPTOR);
                    obtain.writeString(value);

                    if (this.remote.transact(37, obtain, obtain2, 0) || Stub.getDefaultImpl() == null) {
                        obtain2.readException();
                        // readArrayList rebuilds the list with this class's loader; like
                        // readHashMap, it yields a new list built from the reply.
                        return obtain2.readArrayList(getClass().getClassLoader());
                    } else {
                        return Stub.getDefaultImpl().getDomainCrts(value);
                    }
                } catch (RemoteException e) {
                    throw sneakyThrow(e);
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            /**
             * Code 38: the two strings and then the callback binder, the same layout as
             * callInMainProcess. A RemoteException propagates as checked.
             */
            public void downloadSubpackage(String appId, String topic, ApiCallback callback) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(Stub.DESCRIPTOR);
                    obtain.writeString(appId);
                    obtain.writeString(topic);
                    IBinder iBinder = null;
                    if (callback != null) {
                        iBinder = callback.asBinder();
                    }
                    obtain.writeStrongBinder(iBinder);

                    if (this.remote.transact(38, obtain, obtain2, 0) || Stub.getDefaultImpl() == null) {
                        obtain2.readException();
                    } else {
                        Stub.getDefaultImpl().downloadSubpackage(appId, topic, callback);
                    }
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            // Rethrows a checked exception from a method that does not declare it
            @SuppressWarnings("unchecked")
            private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                // The cast to T is unchecked and erased, so the original exception object is
                // thrown unchanged, with its type and stack trace. Declaring a RuntimeException
                // return lets callers write throw sneakyThrow(e), even though the method never
                // returns normally.
                throw (T) thrown;
            }
        }
    }

    /**
     * Code 15; the callback arrives as a binder wrapped by FinAppCallback.Stub.asInterface.
     */
    void unregisterCallback(FinAppCallback finAppCallback);

    /**
     * Code 6; the argument may be null, in which case it is sent as marker 0.
     */
    void onAppDestroy(FinAppProcess finAppProcess);

    void recordAppletUsage(String str);

    void onAppResume(String str);

    /**
     * Code 28; the result, if any, travels through apiCallback, since the reply carries no return
     * value.
     */
    void getRegisteredMoreMenuItems(String str, ApiCallback apiCallback) throws RemoteException;

    void callInMainProcess(String str, String str2, ApiCallback apiCallback);

    /**
     * Code 20. A remote caller gets a map rebuilt from the reply, while an in-process caller gets
     * the returned map itself.
     */
    Map getActivityTransitionAnim();

    /**
     * Code 35; the string is written after the success header.
     */
    String getSessionId();

    Map getRegisteredNativeViews();

    Map getInnerRegisteredNativeViews();

    /**
     * Code 18; the implementation's map is written with writeMap after the header.
     */
    Map getUserInfo() throws RemoteException;

    void onNavigationBarCloseButtonClicked(String str) throws RemoteException;

    void open(String str);

    void pause(String str);

    void navigateToAppEncrypted(String str, String str2) throws RemoteException;

    List getDomainCrts(String str);

    /**
     * Code 24: two strings, an int, a boolean, five strings and a long, in that wire order.
     */
    void recordPageShowEvent(String str, String str2, int i, boolean z, String str3, String str4, String str5, String str6, String str7, long j) throws RemoteException;

    void recordAppletStartFailEvent(String str, String str2, int i, boolean z, String str3, String str4,
                      String str5, String str6, long j) throws RemoteException;

    /**
     * Code 1; the argument may be null, in which case it is sent as marker 0.
     */
    void register(FinAppProcess finAppProcess);

    void remove(String str);

    void registerCallback(FinAppCallback finAppCallback) throws RemoteException;

    void recordPageHideEvent(String str, String str2, int i, boolean success, String str3, String str4,
                      String str5, String str6, String str7, long j) throws RemoteException;

    /**
     * Code 27: the layout of code 24 with a final string.
     */
    void recordApmMonitorEvent(String str, String str2, int i, boolean z, String str3, String str4, String str5, String str6, String str7, long j, String str8) throws RemoteException;

    /**
     * Code 21: twelve arguments in the exact order the proxy writes and case 21 reads them.
     */
    void recordAppletStartEvent(String str, String str2, int i, boolean z,
                          String str3, String str4, String str5,
                          long j, String str6, long j2, String str7,
                          String str8) throws RemoteException;

    /**
     * Code 23: the three longs come together, followed by the final string.
     */
    void recordAppletCloseEvent(String str, String str2, int i, boolean success, String str3,
                              String str4, String str5, long j,
                              long j2, long j3, String str6) throws RemoteException;

    /**
     * Code 26; shares its nine-value layout with code 22.
     */
    void reportResult(String str, String str2, int i, boolean success, String str3, String str4,
                      String str5, String str6, long j);

    void onAppStop(String str);

    /**
     * Code 29; the Bitmap may be null and crosses with the same 1-or-0 marker that code 19 uses.
     */
    void onRegisteredMoreMenuItemClicked(String str, String str2, String str3, String str4, Bitmap bitmap, ApiCallback apiCallback) throws RemoteException;

    void navigateToAppWithApiServer(String str, String str2, String str3, String str4);

    void navigateBackApp(String str, String str2, String str3);

    void restartApplet(String str) throws RemoteException;

    void navigateToApp(String str, String str2, String str3);

    void onAppletSessionInvalid(String str);

    /**
     * Code 38; the callback crosses as a binder after the two strings.
     */
    void downloadSubpackage(String str, String str2, ApiCallback apiCallback) throws RemoteException;

    /**
     * Code 17. Proxy2 sends it over binder, but the receiving Stub routes code 17 to
     * FinAppTrace.trace. An implementation of this method therefore runs only on direct calls,
     * such as when asInterface returns the local object.
     */
    void traceEvent(String str, String str2, long j) throws RemoteException;

    /**
     * Code 19; the Bitmap and the callback may each be null.
     */
    void shareAppMessage(String str, Bitmap bitmap, ApiCallback apiCallback) throws RemoteException;

    void syncApp(FinAppProcess finAppProcess);

    /**
     * Code 9; laid out like register, syncApp and onAppDestroy.
     */
    void update(FinAppProcess finAppProcess);
}
