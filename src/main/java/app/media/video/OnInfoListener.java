/*
 * Moves an info event (player, what, extra) between processes and carries the listener's boolean
 * answer back. asInterface gives local callers the Stub directly and remote callers a Proxy. The
 * Proxy marshals the arguments, sends transaction 1 and blocks until the reply arrives. On the
 * receiving side, onTransact unmarshals the arguments in the same order, calls onInfo and writes
 * the result into the reply. The Proxy reads that result after checking the reply for an
 * exception.
 */
package app.media.video;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Receives the player's info events (what, extra as MediaPlayer gives them). A binder interface, so the player in PlayerService can call back into the page's process.
 */
public interface OnInfoListener extends IInterface {

	boolean onInfo(IPlayer player, int what, int extra);

	abstract class Stub extends Binder implements OnInfoListener {
		private static final String DESCRIPTOR = "app.media.video.OnInfoListener";
		static final int TRANSACTION_onInfo = 1;

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		public static OnInfoListener asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			// A binder that belongs to this process answers with its own Stub, so onInfo is called
			// directly, with no Parcel and no thread change.
			IInterface local = binder.queryLocalInterface(DESCRIPTOR);
			if (local instanceof OnInfoListener) {
				return (OnInfoListener) local;
			}
			return new Proxy(binder);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
				case INTERFACE_TRANSACTION:
					reply.writeString(DESCRIPTOR);
					return true;
				case TRANSACTION_onInfo: {
					data.enforceInterface(DESCRIPTOR);
					IPlayer player = IPlayer.Stub.asInterface(data.readStrongBinder());
					// Read in exactly the order the Proxy writes: player binder, then what, then
					// extra; swapping two reads would silently exchange the values.
					int what = data.readInt();
					int extra = data.readInt();
					boolean result = this.onInfo(player, what, extra);
					reply.writeNoException();
					// The boolean travels as an int, 1 for true and 0 for false.
					reply.writeInt(result ? 1 : 0);
					return true;
				}
				default:
					return super.onTransact(code, data, reply, flags);
			}
		}

		private static class Proxy implements OnInfoListener {
			private final IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public boolean onInfo(IPlayer player, int what, int extra) {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeStrongBinder(player != null ? player.asBinder() : null);
					data.writeInt(what);
					data.writeInt(extra);
					remote.transact(TRANSACTION_onInfo, data, reply, 0);
					reply.readException();
					// Any non-zero int reads as true; readException must come first because the
					// reply holds the exception header before the result.
					return reply.readInt() != 0;
				} catch (RemoteException e) {
					// A failed transaction, for example when the client process has died, surfaces
					// as IllegalStateException instead of a boolean.
					throw new IllegalStateException(e);
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
