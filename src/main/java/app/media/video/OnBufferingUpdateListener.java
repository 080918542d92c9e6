/*
 * Stub receives and Proxy sends a single transaction carrying the player's binder and the percent
 * as a plain int. Proxy writes the descriptor token first and blocks until the reply, rethrowing
 * remote failures as IllegalStateException. Stub checks that token before reading. asInterface
 * gives back the local object for an in-process binder and wraps any other binder in a Proxy.
 */
package app.media.video;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Receives the buffered percentage of a streamed source. A binder interface, so the player in PlayerService can call back into the page's process.
 */
public interface OnBufferingUpdateListener extends IInterface {

	void onBufferingUpdate(IPlayer player, int percent);

	abstract class Stub extends Binder implements OnBufferingUpdateListener {
		/**
		 * Must match on both sides: Proxy writes it, Stub enforces it.
		 */
		private static final String DESCRIPTOR = "app.media.video.OnBufferingUpdateListener";
		static final int TRANSACTION_onBufferingUpdate = 1;

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		public static OnBufferingUpdateListener asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			IInterface local = binder.queryLocalInterface(DESCRIPTOR);
			if (local instanceof OnBufferingUpdateListener) {
				return (OnBufferingUpdateListener) local;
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
				case TRANSACTION_onBufferingUpdate: {
					data.enforceInterface(DESCRIPTOR);
					IPlayer player = IPlayer.Stub.asInterface(data.readStrongBinder());
					// Passed on unchecked, so the range is whatever the sender wrote.
					int percent = data.readInt();
					this.onBufferingUpdate(player, percent);
					reply.writeNoException();
					return true;
				}
				default:
					return super.onTransact(code, data, reply, flags);
			}
		}

		private static class Proxy implements OnBufferingUpdateListener {
			private final IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public void onBufferingUpdate(IPlayer player, int percent) {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeStrongBinder(player != null ? player.asBinder() : null);
					// Written after the binder, the order the Stub reads.
					data.writeInt(percent);
					remote.transact(TRANSACTION_onBufferingUpdate, data, reply, 0);
					// Rethrows an exception the remote side recorded in the reply.
					reply.readException();
				} catch (RemoteException e) {
					throw new IllegalStateException(e);
				} finally {
					// Recycled in finally so a failed transact does not keep the parcels.
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
