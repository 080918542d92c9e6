/*
 * Sends a single onReady(player) call from the player to a client over Binder. MediaPlayerProxy
 * makes this call from MediaPlayer's seek-complete handler. asInterface picks the local Stub or a
 * new Proxy. The Proxy writes the token and player binder and sends transaction 1, blocking until
 * done. The Stub validates the token and calls onReady with the rebuilt player.
 */
package app.media.video;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Told when a seek has completed and the player is ready again. A binder interface, so the player in PlayerService can call back into the page's process.
 */
public interface OnTimedTextListener extends IInterface {

	void onReady(IPlayer player);

	/**
	 * The callback a client hands to the player; subclasses implement onReady.
	 */
	abstract class ReadyListener extends Stub {
	}

	abstract class Stub extends Binder implements OnTimedTextListener {
		private static final String DESCRIPTOR = "app.media.video.OnTimedTextListener";
		static final int TRANSACTION_onReady = 1;

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		public static OnTimedTextListener asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			// Returns the local Stub when the binder lives in this process.
			IInterface local = binder.queryLocalInterface(DESCRIPTOR);
			if (local instanceof OnTimedTextListener) {
				return (OnTimedTextListener) local;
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
				case TRANSACTION_onReady: {
					data.enforceInterface(DESCRIPTOR);
					// The player arrives as a strong binder and is wrapped back into an IPlayer
					// here.
					IPlayer player = IPlayer.Stub.asInterface(data.readStrongBinder());

					this.onReady(player);
					reply.writeNoException();
					return true;
				}
				default:
					return super.onTransact(code, data, reply, flags);
			}
		}

		private static class Proxy implements OnTimedTextListener {
			private final IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public void onReady(IPlayer player) {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeStrongBinder(player != null ? player.asBinder() : null);

					// Blocks until the receiving process has run onReady.
					remote.transact(TRANSACTION_onReady, data, reply, 0);
					reply.readException();
				} catch (RemoteException e) {
					// Transport failure becomes IllegalStateException for the caller.
					throw new IllegalStateException(e);
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
