/*
 * Sends position and duration updates from the player to a client over Binder. The Proxy, which
 * asInterface returns for a remote binder, writes the player binder and then two ints into a
 * Parcel and sends transaction 1. It waits for the reply. The client's Stub reads the values back
 * in the same order and calls onPositionChange. In MediaPlayerProxy this call is made every 250 ms
 * while playing, so each call is a full blocking round trip to the client.
 */
package app.media.video;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Receives the playing position and the duration, in milliseconds. A binder interface, so the player in PlayerService can call back into the page's process.
 */
public interface OnPositionChangeCallback extends IInterface {

	void onPositionChange(IPlayer player, int position, int duration);

	abstract class Stub extends Binder implements OnPositionChangeCallback {
		private static final String DESCRIPTOR = "app.media.video.OnPositionChangeCallback";
		static final int TRANSACTION_onPositionChange = 1;

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		public static OnPositionChangeCallback asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			// A local binder yields the Stub itself, which skips marshalling entirely.
			IInterface local = binder.queryLocalInterface(DESCRIPTOR);
			if (local instanceof OnPositionChangeCallback) {
				return (OnPositionChangeCallback) local;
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
				case TRANSACTION_onPositionChange: {
					data.enforceInterface(DESCRIPTOR);
					IPlayer player = IPlayer.Stub.asInterface(data.readStrongBinder());
					// Read in the order the Proxy writes them, position before duration; for
					// example, 5000 then 60000 means 5 s into a 60 s source.
					int position = data.readInt();
					int duration = data.readInt();
					this.onPositionChange(player, position, duration);
					reply.writeNoException();
					return true;
				}
				default:
					return super.onTransact(code, data, reply, flags);
			}
		}

		private static class Proxy implements OnPositionChangeCallback {
			private final IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public void onPositionChange(IPlayer player, int position, int duration) {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeStrongBinder(player != null ? player.asBinder() : null);
					data.writeInt(position);
					data.writeInt(duration);
					// Flag 0 is a two-way call: the player's thread blocks here until the client
					// has handled the update.
					remote.transact(TRANSACTION_onPositionChange, data, reply, 0);
					reply.readException();
				} catch (RemoteException e) {
					// A dead client or failed transaction becomes IllegalStateException thrown
					// from onPositionChange.
					throw new IllegalStateException(e);
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
