/*
 * One two-way call sends the player's binder with what and extra and returns a boolean. Proxy
 * writes the descriptor token and the three values, waits for the reply, reads any remote
 * exception and then the result. Stub enforces the token, reads in the same order and writes the
 * implementation's answer after the no-exception header. asInterface hands back the local object
 * for an in-process binder, else a Proxy.
 */
package app.media.video;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Receives the player's errors (what, extra as MediaPlayer gives them). A binder interface, so the player in PlayerService can call back into the page's process.
 */
public interface OnErrorListener extends IInterface {

	boolean onError(IPlayer player, int what, int extra);

	abstract class Stub extends Binder implements OnErrorListener {
		private static final String DESCRIPTOR = "app.media.video.OnErrorListener";
		static final int TRANSACTION_onError = 1;

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		public static OnErrorListener asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			IInterface local = binder.queryLocalInterface(DESCRIPTOR);
			if (local instanceof OnErrorListener) {
				return (OnErrorListener) local;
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
				case TRANSACTION_onError: {
					data.enforceInterface(DESCRIPTOR);
					IPlayer player = IPlayer.Stub.asInterface(data.readStrongBinder());
					// what is read before extra, the order Proxy writes them.
					int what = data.readInt();
					int extra = data.readInt();
					boolean result = this.onError(player, what, extra);
					reply.writeNoException();
					// The result follows the header, as 1 for true and 0 for false.
					reply.writeInt(result ? 1 : 0);
					return true;
				}
				default:
					return super.onTransact(code, data, reply, flags);
			}
		}

		private static class Proxy implements OnErrorListener {
			private final IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public boolean onError(IPlayer player, int what, int extra) {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeStrongBinder(player != null ? player.asBinder() : null);
					data.writeInt(what);
					data.writeInt(extra);
					remote.transact(TRANSACTION_onError, data, reply, 0);
					reply.readException();
					// Read after readException; any nonzero int counts as true.
					return reply.readInt() != 0;
				} catch (RemoteException e) {
					// A failed transact surfaces unchecked as IllegalStateException instead of a
					// result.
					throw new IllegalStateException(e);
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
