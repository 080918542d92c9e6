/*
 * Delivers each player state code to a client process over Binder. The player holds a Proxy from
 * asInterface, which writes the player binder and the state int and sends transaction 1
 * synchronously. The client's Stub checks the token, rebuilds the IPlayer, reads the state and
 * calls onStateChanged. In MediaPlayerProxy, updateState calls this on every transition, so the
 * player waits on the client each time its state changes.
 */
package app.media.video;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Receives each change of the player's state. A binder interface, so the player in PlayerService can call back into the page's process.
 */
public interface OnStateListener extends IInterface {

	void onStateChanged(IPlayer player, int state);

	/**
	 * The callback a client hands to the player; subclasses implement onStateChanged.
	 */
	abstract class StateListener extends Stub {
	}

	abstract class Stub extends Binder implements OnStateListener {
		private static final String DESCRIPTOR = "app.media.video.OnStateListener";
		static final int TRANSACTION_onStateChanged = 1;

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		public static OnStateListener asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			// Same-process binders come back as the Stub itself, so the listener is invoked
			// directly.
			IInterface local = binder.queryLocalInterface(DESCRIPTOR);
			if (local instanceof OnStateListener) {
				return (OnStateListener) local;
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
				case TRANSACTION_onStateChanged: {
					data.enforceInterface(DESCRIPTOR);
					IPlayer player = IPlayer.Stub.asInterface(data.readStrongBinder());
					// Read after the player binder, matching the Proxy's write order.
					int state = data.readInt();
					this.onStateChanged(player, state);
					reply.writeNoException();
					return true;
				}
				default:
					return super.onTransact(code, data, reply, flags);
			}
		}

		private static class Proxy implements OnStateListener {
			private final IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public void onStateChanged(IPlayer player, int state) {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeStrongBinder(player != null ? player.asBinder() : null);
					// The raw state code, for example 4 for playing in MediaPlayerProxy's
					// numbering.
					data.writeInt(state);
					// Blocking call: returns only after the client's onStateChanged finishes.
					remote.transact(TRANSACTION_onStateChanged, data, reply, 0);
					reply.readException();
				} catch (RemoteException e) {
					// A dead client process surfaces here as IllegalStateException.
					throw new IllegalStateException(e);
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
