/*
 * A binder interface whose one call carries only the player's binder. Proxy writes the descriptor
 * token and the binder, waits for the reply and turns a RemoteException into
 * IllegalStateException. Stub enforces the token, rebuilds the player with
 * IPlayer.Stub.asInterface and calls onCompletion. asInterface returns the in-process object when
 * there is one, and a Proxy otherwise.
 */
package app.media.video;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Told when a seek the page asked for has been carried out. A binder interface, so the player in PlayerService can call back into the page's process.
 */
public interface OnCompletionListener extends IInterface {

	void onCompletion(IPlayer player);

	abstract class Stub extends Binder implements OnCompletionListener {
		/**
		 * Proxy writes it as the interface token, and Stub's enforceInterface rejects a parcel
		 * without it.
		 */
		private static final String DESCRIPTOR = "app.media.video.OnCompletionListener";
		static final int TRANSACTION_onCompletion = 1;

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		public static OnCompletionListener asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			IInterface local = binder.queryLocalInterface(DESCRIPTOR);
			if (local instanceof OnCompletionListener) {
				return (OnCompletionListener) local;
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
				// No arguments follow the binder, so nothing else is read.
				case TRANSACTION_onCompletion: {
					data.enforceInterface(DESCRIPTOR);
					IPlayer player = IPlayer.Stub.asInterface(data.readStrongBinder());

					this.onCompletion(player);
					reply.writeNoException();
					return true;
				}
				default:
					return super.onTransact(code, data, reply, flags);
			}
		}

		private static class Proxy implements OnCompletionListener {
			private final IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public void onCompletion(IPlayer player) {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeStrongBinder(player != null ? player.asBinder() : null);

					// Flags 0 make this a two-way call that waits for the reply.
					remote.transact(TRANSACTION_onCompletion, data, reply, 0);
					reply.readException();
				} catch (RemoteException e) {
					throw new IllegalStateException(e);
				} finally {
					// Both parcels go back to the pool whether the call succeeded or threw.
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
