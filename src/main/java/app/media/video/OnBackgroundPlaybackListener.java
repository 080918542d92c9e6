/*
 * Stub, the receiving side, and Proxy, the calling side, share one transaction code and the
 * descriptor token. Proxy writes the token, the player's binder and the flag as 1 or 0, makes a
 * blocking transact and rethrows remote failures. Stub checks the token, rebuilds the player
 * through IPlayer.Stub.asInterface and calls the implementation. asInterface returns the local
 * object when the binder lives in this process, otherwise a Proxy.
 */
package app.media.video;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Told when playback moves to or from the background. A binder interface, so the player in PlayerService can call back into the page's process.
 */
public interface OnBackgroundPlaybackListener extends IInterface {

	void onBackgroundPlayback(IPlayer player, boolean isInBackground);

	abstract class Stub extends Binder implements OnBackgroundPlaybackListener {
		/**
		 * Written by Proxy and checked by Stub, so both processes must agree on it.
		 */
		private static final String DESCRIPTOR = "app.media.video.OnBackgroundPlaybackListener";
		static final int TRANSACTION_onBackgroundPlayback = 1;

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		public static OnBackgroundPlaybackListener asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			IInterface local = binder.queryLocalInterface(DESCRIPTOR);
			if (local instanceof OnBackgroundPlaybackListener) {
				return (OnBackgroundPlaybackListener) local;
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
					// Answers the framework's query for the interface name.
					reply.writeString(DESCRIPTOR);
					return true;
				case TRANSACTION_onBackgroundPlayback: {
					data.enforceInterface(DESCRIPTOR);
					IPlayer player = IPlayer.Stub.asInterface(data.readStrongBinder());
					boolean isInBackground = data.readInt() != 0;
					this.onBackgroundPlayback(player, isInBackground);
					// Writes the header that Proxy's readException consumes.
					reply.writeNoException();
					return true;
				}
				default:
					return super.onTransact(code, data, reply, flags);
			}
		}

		private static class Proxy implements OnBackgroundPlaybackListener {
			private final IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public void onBackgroundPlayback(IPlayer player, boolean isInBackground) {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// Same field order as the Stub reads them: binder, then flag.
					data.writeStrongBinder(player != null ? player.asBinder() : null);
					data.writeInt((isInBackground ? 1 : 0));
					remote.transact(TRANSACTION_onBackgroundPlayback, data, reply, 0);
					reply.readException();
				} catch (RemoteException e) {
					// A failed transact, such as one to a dead remote process, surfaces unchecked
					// as IllegalStateException.
					throw new IllegalStateException(e);
				} finally {
					// Both parcels return to the pool even when the call throws.
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
