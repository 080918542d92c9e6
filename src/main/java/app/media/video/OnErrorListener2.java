/*
 * Carries a single end-of-playback callback between processes over Binder. The player side holds
 * the Proxy that asInterface returns. Its onEnd writes the interface token and the player's binder
 * into a Parcel, then sends transaction 1. The client's Stub receives that transaction in
 * onTransact, checks the token, rebuilds an IPlayer from the binder and calls its own onEnd. When
 * both ends live in the same process, asInterface hands back the Stub itself and no Parcel is
 * built.
 */
package app.media.video;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Told when playback reaches its end. A binder interface, so the player in PlayerService can call back into the page's process.
 */
public interface OnErrorListener2 extends IInterface {

	void onEnd(IPlayer player);

	/**
	 * The callback a client hands to the player; subclasses implement onEnd.
	 */
	abstract class EndListener extends Stub {
	}

	abstract class Stub extends Binder implements OnErrorListener2 {
		/**
		 * Written first by the Proxy and checked by enforceInterface; both ends must carry the
		 * same string, or enforceInterface throws and onEnd never runs.
		 */
		private static final String DESCRIPTOR = "app.media.video.OnErrorListener2";
		static final int TRANSACTION_onEnd = 1;

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		public static OnErrorListener2 asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			IInterface local = binder.queryLocalInterface(DESCRIPTOR);
			if (local instanceof OnErrorListener2) {
				return (OnErrorListener2) local;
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
				case TRANSACTION_onEnd: {
					data.enforceInterface(DESCRIPTOR);
					IPlayer player = IPlayer.Stub.asInterface(data.readStrongBinder());

					this.onEnd(player);
					reply.writeNoException();
					return true;
				}
				default:
					return super.onTransact(code, data, reply, flags);
			}
		}

		private static class Proxy implements OnErrorListener2 {
			private final IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public void onEnd(IPlayer player) {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeStrongBinder(player != null ? player.asBinder() : null);

					// Flag 0 makes this a blocking call: the sender waits until the client's onEnd
					// has returned.
					remote.transact(TRANSACTION_onEnd, data, reply, 0);
					reply.readException();
				} catch (RemoteException e) {
					// A RemoteException, such as a dead client process, reaches the caller as an
					// unchecked IllegalStateException, because onEnd declares no checked
					// exception.
					throw new IllegalStateException(e);
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
