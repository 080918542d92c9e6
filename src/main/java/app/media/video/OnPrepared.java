/*
 * Tells a client process over Binder that a player has finished preparing, passing the player as
 * its binder. asInterface returns either the local Stub or a Proxy. The Proxy sends the interface
 * token and the player binder as transaction 1 and waits for the reply. The Stub checks the token,
 * turns the binder back into an IPlayer and calls onPrepared.
 */
package app.media.video;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Told when the player has prepared its source. A binder interface, so the player in PlayerService can call back into the page's process.
 */
public interface OnPrepared extends IInterface {

	void onPrepared(IPlayer player);

	abstract class Stub extends Binder implements OnPrepared {
		private static final String DESCRIPTOR = "app.media.video.OnPrepared";
		static final int TRANSACTION_onPrepared = 1;

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		public static OnPrepared asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			// Succeeds only when the binder was created in this process, in which case no
			// marshalling happens.
			IInterface local = binder.queryLocalInterface(DESCRIPTOR);
			if (local instanceof OnPrepared) {
				return (OnPrepared) local;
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
				case TRANSACTION_onPrepared: {
					// Rejects a Parcel whose token does not match this interface before anything
					// else is read.
					data.enforceInterface(DESCRIPTOR);
					IPlayer player = IPlayer.Stub.asInterface(data.readStrongBinder());

					this.onPrepared(player);
					reply.writeNoException();
					return true;
				}
				default:
					return super.onTransact(code, data, reply, flags);
			}
		}

		private static class Proxy implements OnPrepared {
			private final IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public void onPrepared(IPlayer player) {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// A null player is sent as a null binder instead of failing on asBinder.
					data.writeStrongBinder(player != null ? player.asBinder() : null);

					remote.transact(TRANSACTION_onPrepared, data, reply, 0);
					// Rethrows here any exception that the receiving side recorded in the reply.
					reply.readException();
				} catch (RemoteException e) {
					// Transport failures reach the caller as IllegalStateException.
					throw new IllegalStateException(e);
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
