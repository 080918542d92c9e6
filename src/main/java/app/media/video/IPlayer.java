/*
 * Defines a Binder interface for driving a media player from another process, in the usual
 * stub-and-proxy form. A caller gets an IPlayer from Stub.asInterface. Inside the same process it
 * gets the local object; otherwise it gets a Proxy2, which writes the interface token and
 * arguments into a Parcel and sends a numbered transaction. On the service side, Stub.onTransact
 * checks the token, reads the arguments in the same order, runs the call, then writes a
 * no-exception marker and the result. For several codes the Stub reads or writes fields of
 * MediaPlayerProxy directly, and every code and argument order must match on both sides.
 */
package app.media.video;

import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;
import android.view.Surface;
import app.player.manager.MainThreadCallback;
import app.player.manager.MediaPlayerProxy;
import app.util.CommonUtilsKt;

/**
 * Service-side implementations extend Stub, and remote callers reach them through Stub.Proxy2.
 * Every argument and result must therefore fit in a Parcel: ints, floats, strings, a Surface, or a
 * listener binder.
 */
public interface IPlayer extends IInterface {
	/**
	 * Sent as transaction 38 with no arguments.
	 */
	void reset();
	
	/**
	 * Sent as transaction 1; the stub answers from the MediaPlayerProxy bufferedPosition field,
	 * not by calling this method.
	 */
	int getBufferedPosition();
	
	/**
	 * Sent as transaction 2; the stub replies with the dataSource field, which may be null because
	 * Parcel strings carry null.
	 */
	String getDataSource();
	
	/**
	 * Sent as transaction 3 and returns the raw state field. State values 1 and 6 allow the
	 * synchronous prepare of code 8, and 3 is the value set after it.
	 */
	int getPlayerState();
	
	int getVideoHeight();
	
	int getCurrentPosition();
	
	int getDuration();
	
	int getVideoWidth();
	
	/**
	 * Sent as transaction 11, a separate code from the synchronous prepare that onTransact handles
	 * under code 8.
	 */
	void prepareAsync();
	
	/**
	 * Sent as transaction 10 carrying the listener's binder, or a null binder when the listener is
	 * null.
	 */
	void setOnPreparedListener(OnPrepared listener);
	
	void start();
	
	void stop();
	
	void pause();
	
	/**
	 * Booleans such as this one travel as an int, and the proxy treats any non-zero value as true.
	 */
	boolean isPrepared();
	
	boolean isBuffering();
	
	void setLooping(boolean looping);
	
	/**
	 * The position is sent as a single int in transaction 19 and passed to seekTo unchanged.
	 */
	void seekTo(int position);
	
	/**
	 * Accepts null. The proxy writes a 0 flag for null and a 1 flag followed by the parcelled
	 * Surface otherwise.
	 */
	void setSurface2(Surface surface);
	
	void setDataSourcePath(String path);
	
	void setMuted(boolean muted);
	
	boolean isMuted();
	
	/**
	 * This is the only method declaring RemoteException. Its proxy has no catch block, so a binder
	 * failure reaches the caller as that checked exception.
	 */
	void setPlaybackSpeed(float speed) throws RemoteException;
	
	/**
	 * Wire order is path, then appId, then pid, and the stub reads them back in exactly that order
	 * under code 27.
	 */
	void setDataSource(String path, String appId, int pid);
	
	/**
	 * Takes an OnCompletionListener despite its name and travels as transaction 32.
	 */
	void setOnSeekListener(OnCompletionListener listener);
	
	void setOnInfoListener(OnInfoListener listener);
	
	void setOnBufferingUpdateListener(OnBufferingUpdateListener listener);
	
	/**
	 * Takes an OnErrorListener2 and travels as transaction 28.
	 */
	void setOnEndListener(OnErrorListener2 listener);
	
	void setOnPositionChangeCallback(OnPositionChangeCallback callback);
	
	/**
	 * Takes an OnTimedTextListener and travels as transaction 31.
	 */
	void setOnSeekedListener(OnTimedTextListener listener);
	
	void setOnErrorListener(OnErrorListener listener);
	
	/**
	 * Travels as transaction 34; the stub stores the listener in the stateListener field without
	 * calling this method.
	 */
	void setOnStateListener(OnStateListener listener);
	
	void setOnBackgroundPlaybackListener(OnBackgroundPlaybackListener listener);
	
	void release();
	
	/**
	 * Answered from the MediaPlayerProxy inBackground field under code 39.
	 */
	boolean isInBackground();
	
	void clearSurface();
	
	boolean isPlaying();
	
	void resume();
	
	/**
	 * callback is called once a surface is set and the source is prepared; it prepares the source
	 * if it is not yet.
	 */
	void runPlayOnSurfaceReady(MainThreadCallback callback);
	
	/**
	 * Service-side base that Binder calls through onTransact. Codes 1, 2, 3, 8, 18, 22, 26, 34,
	 * 35, 36 and 39 cast this to MediaPlayerProxy, so a Stub subclass that is not a
	 * MediaPlayerProxy throws ClassCastException on those codes.
	 */
	public abstract static class Stub extends Binder implements IPlayer {
		public Stub() {
			// Registers this object under the descriptor, so that queryLocalInterface in the same
			// process returns it and asInterface can hand back the object itself instead of a
			// proxy.
			this.attachInterface(this, "com.syvonix.lib.applet.media.video.IPlayer");
		}
		
		public static IPlayer asInterface(IBinder binder) {
			// A null binder yields a null IPlayer, so callers must check the result before use.
			if (binder == null) {
				return null;
			} else {
				// queryLocalInterface returns non-null only for a binder living in this process
				// and attached under the same descriptor. Any other binder is wrapped in a new
				// Proxy2 on each call.
				IInterface localInterface = binder.queryLocalInterface("com.syvonix.lib.applet.media.video.IPlayer");
				return (IPlayer) (localInterface != null && localInterface instanceof IPlayer ? (IPlayer) localInterface
						: new IPlayer.Stub.Proxy2(binder));
			}
		}
		
		/**
		 * Returns the static fallback shared by every Proxy2. It stays null until some code
		 * assigns Proxy2.defaultImpl, and proxies use it only when transact returns false.
		 */
		public static IPlayer getDefaultImpl() {
			return Proxy2.defaultImpl;
		}
		
		@Override
		public IBinder asBinder() {
			// The Stub is itself the Binder object, so it returns itself.
			return this;
		}
		
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			try {
				// Declared outside the switch because both code 25 and code 26 use it.
				float speed;
				// 1598968902 is the interface descriptor query
				if (code != 1598968902) {
					boolean flag;
					int value;
					String text;
					MediaPlayer mediaPlayer;
					MediaPlayerProxy playerProxy;
					switch (code) {
						case 1:
							data.enforceInterface("com.syvonix.lib.applet.media.video.IPlayer");
							// Reads the field directly instead of calling getBufferedPosition, so
							// an override of that method would not change this reply.
							value = ((MediaPlayerProxy) this).bufferedPosition;
							reply.writeNoException();
							reply.writeInt(value);
							return true;
						case 2:
							data.enforceInterface("com.syvonix.lib.applet.media.video.IPlayer");
							// The field may be null; writeString encodes null and the proxy's
							// readString returns it as null.
							text = ((MediaPlayerProxy) this).dataSource;
							reply.writeNoException();
							reply.writeString(text);
							return true;
						case 3:
							data.enforceInterface("com.syvonix.lib.applet.media.video.IPlayer");
							value = ((MediaPlayerProxy) this).state;
							reply.writeNoException();
							reply.writeInt(value);
							return true;
						case 4:
							data.enforceInterface("com.syvonix.lib.applet.media.video.IPlayer");
							// Codes 4 to 7 call the subclass's own getters, unlike codes 1 to 3,
							// which read fields.
							value = getVideoHeight();
							reply.writeNoException();
							reply.writeInt(value);
							return true;
						case 5:
							data.enforceInterface("com.syvonix.lib.applet.media.video.IPlayer");
							value = getCurrentPosition();
							reply.writeNoException();
							reply.writeInt(value);
							return true;
						case 6:
							data.enforceInterface("com.syvonix.lib.applet.media.video.IPlayer");
							value = getDuration();
							reply.writeNoException();
							reply.writeInt(value);
							return true;
						case 7:
							data.enforceInterface("com.syvonix.lib.applet.media.video.IPlayer");
							value = getVideoWidth();
							reply.writeNoException();
							reply.writeInt(value);
							return true;
						case 8:
							data.enforceInterface("com.syvonix.lib.applet.media.video.IPlayer");
							playerProxy = (MediaPlayerProxy) this;
							value = playerProxy.state;
							// prepares synchronously, only from state 1 or 6
							if (value != 2) {
								// A null player also skips the prepare, and the reply still
								// reports success. Example: state 6 with a player calls prepare(),
								// which blocks until the media is ready, then the state becomes 3;
								// state 2 or 3 changes nothing. If prepare() throws, the exception
								// leaves through rethrow before updateState runs, so the state
								// keeps its old value.
								mediaPlayer = playerProxy.player;
								if (mediaPlayer != null && CommonUtilsKt.containsElement(Integer.valueOf(value), new Integer[]{
										Integer.valueOf(1), Integer.valueOf(6)})) {
									mediaPlayer.prepare();
									playerProxy.updateState(3);
								}
							}
							
							reply.writeNoException();
							return true;
						case 9:
							data.enforceInterface("com.syvonix.lib.applet.media.video.IPlayer");
							// Code 9 takes no arguments and always clears the prepared listener by
							// passing null.
							this.setOnPreparedListener(null);
							reply.writeNoException();
							return true;
						case 10:
							data.enforceInterface("com.syvonix.lib.applet.media.video.IPlayer");
							// The proxy sends a null binder for a null listener, and asInterface
							// returns null for it, so null passes straight through to the setter.
							OnPrepared onPrepared = OnPrepared.Stub.asInterface(data.readStrongBinder());
							this.setOnPreparedListener(onPrepared);
							reply.writeNoException();
							return true;
						case 11:
							data.enforceInterface("com.syvonix.lib.applet.media.video.IPlayer");
							// Unlike code 8, this runs whatever prepareAsync the subclass provides
							// and does not touch state here.
							prepareAsync();
							reply.writeNoException();
							return true;
						case 12:
							data.enforceInterface("com.syvonix.lib.applet.media.video.IPlayer");
							start();
							reply.writeNoException();
							return true;
						case 13:
							data.enforceInterface("com.syvonix.lib.applet.media.video.IPlayer");
							stop();
							reply.writeNoException();
							return true;
						case 14:
							data.enforceInterface("com.syvonix.lib.applet.media.video.IPlayer");
							pause();
							reply.writeNoException();
							return true;
						case 15:
							data.enforceInterface("com.syvonix.lib.applet.media.video.IPlayer");
							flag = isPrepared();
							reply.writeNoException();
							reply.writeInt(flag ? 1 : 0);
							return true;
						case 16:
							data.enforceInterface("com.syvonix.lib.applet.media.video.IPlayer");
							flag = isBuffering();
							reply.writeNoException();
							reply.writeInt(flag ? 1 : 0);
							return true;
						case 17:
							data.enforceInterface("com.syvonix.lib.applet.media.video.IPlayer");
							// Any non-zero int counts as true, which matches the 1 or 0 that the
							// proxy writes.
							flag = data.readInt() != 0;
							setLooping(flag);
							reply.writeNoException();
							return true;
						case 18:
							data.enforceInterface("com.syvonix.lib.applet.media.video.IPlayer");
							playerProxy = (MediaPlayerProxy) this;
							// No IPlayer method maps to code 18; it is served from
							// MediaPlayerProxy fields and logs the current state on every call.
							Log.v("MediaPlayerProxy", "isLooping " + playerProxy.state);
							value = 0;
							mediaPlayer = playerProxy.player;
							// With no player the reply is 0, so a remote caller cannot tell "not
							// looping" from "no player".
							if (mediaPlayer != null) {
								value = mediaPlayer.isLooping() ? 1 : 0;
							}
							
							reply.writeNoException();
							reply.writeInt(value);
							return true;
						case 19:
							data.enforceInterface("com.syvonix.lib.applet.media.video.IPlayer");
							value = data.readInt();
							this.seekTo(value);
							reply.writeNoException();
							return true;
						case 20:
							data.enforceInterface("com.syvonix.lib.applet.media.video.IPlayer");
							Surface surface;
							// The proxy writes a presence int before the Surface. Reading the flag
							// first is what keeps a null surface from being parsed out of the
							// following bytes, and the order must stay in step with setSurface2 in
							// Proxy2.
							if (data.readInt() != 0) {
								surface = (Surface) Surface.CREATOR.createFromParcel(data);
							} else {
								surface = null;
							}
							
							this.setSurface2(surface);
							reply.writeNoException();
							return true;
						case 21:
							data.enforceInterface("com.syvonix.lib.applet.media.video.IPlayer");
							// The single path string is passed unchanged to setDataSourcePath; the
							// three-argument form uses code 27.
							String path = data.readString();
							this.setDataSourcePath(path);
							reply.writeNoException();
							return true;
						case 22:
							data.enforceInterface("com.syvonix.lib.applet.media.video.IPlayer");
							// Left volume is read before right, so a sender must write them in
							// that order. There is no IPlayer method for this code; it calls
							// setVolume on MediaPlayerProxy.
							float leftVolume = data.readFloat();
							float rightVolume = data.readFloat();
							((MediaPlayerProxy) this).setVolume(leftVolume, rightVolume);
							reply.writeNoException();
							return true;
						case 23:
							data.enforceInterface("com.syvonix.lib.applet.media.video.IPlayer");
							flag = data.readInt() != 0;
							setMuted(flag);
							reply.writeNoException();
							return true;
						case 24:
							data.enforceInterface("com.syvonix.lib.applet.media.video.IPlayer");
							flag = isMuted();
							reply.writeNoException();
							reply.writeInt(flag ? 1 : 0);
							return true;
						case 25:
							data.enforceInterface("com.syvonix.lib.applet.media.video.IPlayer");
							// The speed float goes straight to setPlaybackSpeed, whose
							// RemoteException is also caught below and rethrown.
							speed = data.readFloat();
							this.setPlaybackSpeed(speed);
							reply.writeNoException();
							return true;
						case 26:
							data.enforceInterface("com.syvonix.lib.applet.media.video.IPlayer");
							playerProxy = (MediaPlayerProxy) this;
							Log.v("MediaPlayerProxy", "getPlaybackSpeed");
							// PlaybackParams exists only from API level 23. Example: on API 22 the
							// reply is 1.0; on a newer device with a player running at 1.5 speed
							// the reply is 1.5.
							if (Build.VERSION.SDK_INT >= 23) {
								mediaPlayer = playerProxy.player;
								if (mediaPlayer != null) {
									PlaybackParams playbackParams = mediaPlayer.getPlaybackParams();
									if (playbackParams != null) {
										speed = playbackParams.getSpeed();
										reply.writeNoException();
										reply.writeFloat(speed);
										return true;
									}
								}
							}
							
							// Fallback for an old API level, a null player or null PlaybackParams,
							// so the reply always carries a float.
							speed = 1.0F;
							reply.writeNoException();
							reply.writeFloat(speed);
							return true;
						case 27:
							data.enforceInterface("com.syvonix.lib.applet.media.video.IPlayer");
							// The second string is read into the shared text variable and passed
							// as appId, followed by the int pid, mirroring the write order in
							// Proxy2.setDataSource.
							String sourcePath = data.readString();
							text = data.readString();
							value = data.readInt();
							this.setDataSource(sourcePath, text, value);
							reply.writeNoException();
							return true;
						case 28:
							data.enforceInterface("com.syvonix.lib.applet.media.video.IPlayer");
							// Code 28 pairs the OnErrorListener2 type with setOnEndListener; the
							// proxy's setOnEndListener sends the same code.
							OnErrorListener2 errorListener2 = OnErrorListener2.Stub.asInterface(data.readStrongBinder());
							this.setOnEndListener(errorListener2);
							reply.writeNoException();
							return true;
						case 29:
							data.enforceInterface("com.syvonix.lib.applet.media.video.IPlayer");
							OnInfoListener infoListener = OnInfoListener.Stub.asInterface(data.readStrongBinder());
							this.setOnInfoListener(infoListener);
							reply.writeNoException();
							return true;
						case 30:
							data.enforceInterface("com.syvonix.lib.applet.media.video.IPlayer");
							OnBufferingUpdateListener bufferingUpdateListener = OnBufferingUpdateListener.Stub.asInterface(data.readStrongBinder());
							this.setOnBufferingUpdateListener(bufferingUpdateListener);
							reply.writeNoException();
							return true;
						case 31:
							data.enforceInterface("com.syvonix.lib.applet.media.video.IPlayer");
							// Code 31 carries an OnTimedTextListener binder to
							// setOnSeekedListener.
							OnTimedTextListener timedTextListener = OnTimedTextListener.Stub.asInterface(data.readStrongBinder());
							this.setOnSeekedListener(timedTextListener);
							reply.writeNoException();
							return true;
						case 32:
							data.enforceInterface("com.syvonix.lib.applet.media.video.IPlayer");
							// Code 32 carries an OnCompletionListener binder to setOnSeekListener.
							OnCompletionListener completionListener = OnCompletionListener.Stub.asInterface(data.readStrongBinder());
							this.setOnSeekListener(completionListener);
							reply.writeNoException();
							return true;
						case 33:
							data.enforceInterface("com.syvonix.lib.applet.media.video.IPlayer");
							OnErrorListener errorListener = OnErrorListener.Stub.asInterface(data.readStrongBinder());
							this.setOnErrorListener(errorListener);
							reply.writeNoException();
							return true;
						case 34:
							data.enforceInterface("com.syvonix.lib.applet.media.video.IPlayer");
							// Codes 34, 35 and 36 assign MediaPlayerProxy fields directly rather
							// than calling setOnStateListener, setOnPositionChangeCallback or
							// setOnBackgroundPlaybackListener. Work placed in those setters does
							// not run for remote callers.
							OnStateListener stateListener = OnStateListener.Stub.asInterface(data.readStrongBinder());
							((MediaPlayerProxy) this).stateListener = stateListener;
							reply.writeNoException();
							return true;
						case 35:
							data.enforceInterface("com.syvonix.lib.applet.media.video.IPlayer");
							OnPositionChangeCallback positionChangeCallback = OnPositionChangeCallback.Stub.asInterface(data.readStrongBinder());
							((MediaPlayerProxy) this).positionChangeCallback = positionChangeCallback;
							reply.writeNoException();
							return true;
						case 36:
							data.enforceInterface("com.syvonix.lib.applet.media.video.IPlayer");
							OnBackgroundPlaybackListener backgroundPlaybackListener = OnBackgroundPlaybackListener.Stub.asInterface(data.readStrongBinder());
							((MediaPlayerProxy) this).backgroundPlaybackListener = backgroundPlaybackListener;
							reply.writeNoException();
							return true;
						case 37:
							data.enforceInterface("com.syvonix.lib.applet.media.video.IPlayer");
							// Release and reset (codes 37 and 38) take no arguments and return
							// nothing beyond the success marker.
							this.release();
							reply.writeNoException();
							return true;
						case 38:
							data.enforceInterface("com.syvonix.lib.applet.media.video.IPlayer");
							this.reset();
							reply.writeNoException();
							return true;
						case 39:
							data.enforceInterface("com.syvonix.lib.applet.media.video.IPlayer");
							// Reads the field instead of calling isInBackground.
							flag = ((MediaPlayerProxy) this).inBackground;
							reply.writeNoException();
							reply.writeInt(flag ? 1 : 0);
							return true;
						case 40:
							data.enforceInterface("com.syvonix.lib.applet.media.video.IPlayer");
							this.clearSurface();
							reply.writeNoException();
							return true;
						case 41:
							data.enforceInterface("com.syvonix.lib.applet.media.video.IPlayer");
							flag = isPlaying();
							reply.writeNoException();
							reply.writeInt(flag ? 1 : 0);
							return true;
						case 42:
							data.enforceInterface("com.syvonix.lib.applet.media.video.IPlayer");
							this.resume();
							reply.writeNoException();
							return true;
						case 43:
							data.enforceInterface("com.syvonix.lib.applet.media.video.IPlayer");
							// The raw binder is wrapped by MainThreadCallback.asCallback before
							// being handed to runPlayOnSurfaceReady.
							this.runPlayOnSurfaceReady(MainThreadCallback.asCallback(data.readStrongBinder()));
							reply.writeNoException();
							return true;
						default:
							// Codes not listed here go to Binder.onTransact, which handles the
							// framework's own codes and returns false for the rest. A false return
							// is what makes a proxy's transact return false and fall back to
							// defaultImpl.
							return super.onTransact(code, data, reply, flags);
					}
				} else {
					// The descriptor query gets only the descriptor string, with no no-exception
					// marker before it.
					reply.writeString("com.syvonix.lib.applet.media.video.IPlayer");
					return true;
				}
			} catch (Throwable thrown) {
				// Passing the original throwable out unchanged means checked exceptions, such as
				// one from prepare() in code 8, leave onTransact without a wrapper.
				throw rethrow(thrown);
			}
		}
		
		// rethrows any throwable without declaring it
		@SuppressWarnings("unchecked")
		private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
			// The cast to T is erased at run time, so the original throwable is thrown as is. The
			// RuntimeException return type lets callers write throw rethrow(x) so the compiler
			// treats the branch as ending.
			throw (T) thrown;
		}
		
		/**
		 * Client-side IPlayer that turns each call into a synchronous transaction on the remote
		 * binder. Every method takes two pooled Parcels and writes the token and arguments. It
		 * calls transact with flag 0 so the caller waits for the reply, then reads the exception
		 * marker and result, and recycles both Parcels in finally.
		 */
		public static class Proxy2 implements IPlayer {
			/**
			 * Static and shared by all proxies. It is consulted only when transact returns false,
			 * meaning the remote side did not handle the code.
			 */
			public static IPlayer defaultImpl;
			
			/**
			 * The binder of the remote Stub; every call goes through it.
			 */
			public IBinder remote;
			
			public Proxy2(IBinder remote) {
				this.remote = remote;
			}
			
			@Override
			public void clearSurface() {
				// Parcels come from a pool. Both are recycled in finally even when transact
				// throws, and neither may be used after that.
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				
				try {
					data.writeInterfaceToken("com.syvonix.lib.applet.media.video.IPlayer");
					// When transact returns false and a default implementation exists, the call
					// runs locally and the reply is ignored. With no default implementation, the
					// code goes on to readException on the reply.
					if (!this.remote.transact(40, data, reply, 0)
							&& IPlayer.Stub.getDefaultImpl() != null) {
						IPlayer.Stub.getDefaultImpl().clearSurface();
						return;
					}
					
					// readException rethrows an exception that the remote side wrote into the
					// reply. On success it consumes the marker written by writeNoException, which
					// must come before any result is read.
					reply.readException();
				} catch (Throwable thrown) {
					// A RemoteException from transact is checked, but clearSurface declares none;
					// rethrow passes it to the caller unchanged anyway.
					throw rethrow(thrown);
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
			
			@Override
			public IBinder asBinder() {
				// Returns the remote binder, so writing this proxy into another Parcel sends the
				// original Stub's binder, not a new wrapper.
				return this.remote;
			}
			
			@Override
			public boolean isPlaying() {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				
				try {
					data.writeInterfaceToken("com.syvonix.lib.applet.media.video.IPlayer");
					if (!this.remote.transact(41, data, reply, 0)
							&& IPlayer.Stub.getDefaultImpl() != null) {
						return IPlayer.Stub.getDefaultImpl().isPlaying();
					}
					
					reply.readException();
					// The stub writes 1 or 0, and any non-zero int is taken as true.
					return reply.readInt() != 0;
				} catch (Throwable thrown) {
					throw rethrow(thrown);
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
			
			@Override
			public void resume() {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				
				try {
					data.writeInterfaceToken("com.syvonix.lib.applet.media.video.IPlayer");
					if (!this.remote.transact(42, data, reply, 0)
							&& IPlayer.Stub.getDefaultImpl() != null) {
						IPlayer.Stub.getDefaultImpl().resume();
						return;
					}
					
					reply.readException();
				} catch (Throwable thrown) {
					throw rethrow(thrown);
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
			
			@Override
			public void runPlayOnSurfaceReady(MainThreadCallback callback) {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				
				try {
					data.writeInterfaceToken("com.syvonix.lib.applet.media.video.IPlayer");
					// The callback is written as a binder, so the stub can call back into this
					// process; the stub wraps it again with MainThreadCallback.asCallback.
					data.writeStrongBinder(callback);
					if (!this.remote.transact(43, data, reply, 0)
							&& IPlayer.Stub.getDefaultImpl() != null) {
						IPlayer.Stub.getDefaultImpl().runPlayOnSurfaceReady(callback);
						return;
					}
					
					reply.readException();
				} catch (Throwable thrown) {
					throw rethrow(thrown);
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
			
			@Override
			public int getBufferedPosition() {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				
				try {
					data.writeInterfaceToken("com.syvonix.lib.applet.media.video.IPlayer");
					// Transaction 1 is answered from the bufferedPosition field on the stub side.
					if (!this.remote.transact(1, data, reply, 0)
							&& IPlayer.Stub.getDefaultImpl() != null) {
						return IPlayer.Stub.getDefaultImpl().getBufferedPosition();
					}
					
					reply.readException();
					// Read after readException, matching the stub's order of writeNoException then
					// writeInt.
					int result = reply.readInt();
					return result;
				} catch (Throwable thrown) {
					throw rethrow(thrown);
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
			
			@Override
			public String getDataSource() {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				
				try {
					data.writeInterfaceToken("com.syvonix.lib.applet.media.video.IPlayer");
					if (!this.remote.transact(2, data, reply, 0)
							&& IPlayer.Stub.getDefaultImpl() != null) {
						return IPlayer.Stub.getDefaultImpl().getDataSource();
					}
					
					reply.readException();
					// Can be null when the stub's dataSource field is null.
					String result = reply.readString();
					return result;
				} catch (Throwable thrown) {
					throw rethrow(thrown);
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
			
			@Override
			public int getPlayerState() {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				
				try {
					data.writeInterfaceToken("com.syvonix.lib.applet.media.video.IPlayer");
					if (!this.remote.transact(3, data, reply, 0)
							&& IPlayer.Stub.getDefaultImpl() != null) {
						return IPlayer.Stub.getDefaultImpl().getPlayerState();
					}
					
					reply.readException();
					// The raw state int with no translation; see code 8 in onTransact for the
					// values that permit a synchronous prepare.
					int result = reply.readInt();
					return result;
				} catch (Throwable thrown) {
					throw rethrow(thrown);
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
			
			@Override
			public int getVideoHeight() {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				
				try {
					data.writeInterfaceToken("com.syvonix.lib.applet.media.video.IPlayer");
					// Codes 4 to 7 carry height, current position, duration and width in that
					// order; each reply is one int.
					if (!this.remote.transact(4, data, reply, 0)
							&& IPlayer.Stub.getDefaultImpl() != null) {
						return IPlayer.Stub.getDefaultImpl().getVideoHeight();
					}
					
					reply.readException();
					int result = reply.readInt();
					return result;
				} catch (Throwable thrown) {
					throw rethrow(thrown);
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
			
			@Override
			public int getCurrentPosition() {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				
				try {
					data.writeInterfaceToken("com.syvonix.lib.applet.media.video.IPlayer");
					if (!this.remote.transact(5, data, reply, 0)
							&& IPlayer.Stub.getDefaultImpl() != null) {
						return IPlayer.Stub.getDefaultImpl().getCurrentPosition();
					}
					
					reply.readException();
					int result = reply.readInt();
					return result;
				} catch (Throwable thrown) {
					throw rethrow(thrown);
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
			
			@Override
			public int getDuration() {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				
				try {
					data.writeInterfaceToken("com.syvonix.lib.applet.media.video.IPlayer");
					if (!this.remote.transact(6, data, reply, 0)
							&& IPlayer.Stub.getDefaultImpl() != null) {
						return IPlayer.Stub.getDefaultImpl().getDuration();
					}
					
					reply.readException();
					int result = reply.readInt();
					return result;
				} catch (Throwable thrown) {
					throw rethrow(thrown);
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
			
			@Override
			public int getVideoWidth() {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				
				try {
					data.writeInterfaceToken("com.syvonix.lib.applet.media.video.IPlayer");
					if (!this.remote.transact(7, data, reply, 0)
							&& IPlayer.Stub.getDefaultImpl() != null) {
						return IPlayer.Stub.getDefaultImpl().getVideoWidth();
					}
					
					reply.readException();
					int result = reply.readInt();
					return result;
				} catch (Throwable thrown) {
					throw rethrow(thrown);
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
			
			@Override
			public void prepareAsync() {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				
				try {
					data.writeInterfaceToken("com.syvonix.lib.applet.media.video.IPlayer");
					// Sends code 11; the synchronous prepare in onTransact uses code 8 and is not
					// reached through this method.
					if (!this.remote.transact(11, data, reply, 0)
							&& IPlayer.Stub.getDefaultImpl() != null) {
						IPlayer.Stub.getDefaultImpl().prepareAsync();
						return;
					}
					
					reply.readException();
				} catch (Throwable thrown) {
					throw rethrow(thrown);
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
			
			@Override
			public void setOnPreparedListener(OnPrepared listener) {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				
				try {
					data.writeInterfaceToken("com.syvonix.lib.applet.media.video.IPlayer");
					IBinder binder;
					// A null listener is sent as a null binder, and the stub turns it back into a
					// null listener.
					if (listener != null) {
						binder = listener.asBinder();
					} else {
						binder = null;
					}
					
					data.writeStrongBinder(binder);
					// Sends code 10, which carries a binder; code 9 in onTransact clears the
					// listener without reading one.
					if (!this.remote.transact(10, data, reply, 0)
							&& IPlayer.Stub.getDefaultImpl() != null) {
						IPlayer.Stub.getDefaultImpl().setOnPreparedListener(listener);
						return;
					}
					
					reply.readException();
				} catch (Throwable thrown) {
					throw rethrow(thrown);
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
			
			@Override
			public void start() {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				
				try {
					data.writeInterfaceToken("com.syvonix.lib.applet.media.video.IPlayer");
					if (!this.remote.transact(12, data, reply, 0)
							&& IPlayer.Stub.getDefaultImpl() != null) {
						IPlayer.Stub.getDefaultImpl().start();
						return;
					}
					
					reply.readException();
				} catch (Throwable thrown) {
					throw rethrow(thrown);
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
			
			@Override
			public void stop() {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				
				try {
					data.writeInterfaceToken("com.syvonix.lib.applet.media.video.IPlayer");
					if (!this.remote.transact(13, data, reply, 0)
							&& IPlayer.Stub.getDefaultImpl() != null) {
						IPlayer.Stub.getDefaultImpl().stop();
						return;
					}
					
					reply.readException();
				} catch (Throwable thrown) {
					throw rethrow(thrown);
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
			
			@Override
			public void pause() {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				
				try {
					data.writeInterfaceToken("com.syvonix.lib.applet.media.video.IPlayer");
					if (!this.remote.transact(14, data, reply, 0)
							&& IPlayer.Stub.getDefaultImpl() != null) {
						IPlayer.Stub.getDefaultImpl().pause();
						return;
					}
					
					reply.readException();
				} catch (Throwable thrown) {
					throw rethrow(thrown);
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
			
			@Override
			public boolean isPrepared() {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				
				boolean result;
				try {
					data.writeInterfaceToken("com.syvonix.lib.applet.media.video.IPlayer");
					IBinder binder = this.remote;
					// Starts false, and only a non-zero reply int sets it to true.
					result = false;
					if (!binder.transact(15, data, reply, 0)
							&& IPlayer.Stub.getDefaultImpl() != null) {
						return IPlayer.Stub.getDefaultImpl().isPrepared();
					}
					
					reply.readException();
					int value = reply.readInt();
					if (value != 0) {
						result = true;
					}
				} catch (Throwable thrown) {
					throw rethrow(thrown);
				} finally {
					reply.recycle();
					data.recycle();
				}
				
				return result;
			}
			
			@Override
			public boolean isBuffering() {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				
				boolean result;
				try {
					data.writeInterfaceToken("com.syvonix.lib.applet.media.video.IPlayer");
					IBinder binder = this.remote;
					result = false;
					if (!binder.transact(16, data, reply, 0)
							&& IPlayer.Stub.getDefaultImpl() != null) {
						return IPlayer.Stub.getDefaultImpl().isBuffering();
					}
					
					reply.readException();
					int value = reply.readInt();
					if (value != 0) {
						result = true;
					}
				} catch (Throwable thrown) {
					throw rethrow(thrown);
				} finally {
					reply.recycle();
					data.recycle();
				}
				
				return result;
			}
			
			@Override
			public void setLooping(boolean looping) {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				
				try {
					data.writeInterfaceToken("com.syvonix.lib.applet.media.video.IPlayer");
					// Encoded as 1 or 0; the stub reads any non-zero as true.
					data.writeInt(looping ? 1 : 0);
					if (!this.remote.transact(17, data, reply, 0)
							&& IPlayer.Stub.getDefaultImpl() != null) {
						IPlayer.Stub.getDefaultImpl().setLooping(looping);
						return;
					}
					
					reply.readException();
				} catch (Throwable thrown) {
					throw rethrow(thrown);
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
			
			@Override
			public void seekTo(int position) {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				
				try {
					data.writeInterfaceToken("com.syvonix.lib.applet.media.video.IPlayer");
					// Sent as one int; the stub reads it with readInt in the same position.
					data.writeInt(position);
					if (!this.remote.transact(19, data, reply, 0)
							&& IPlayer.Stub.getDefaultImpl() != null) {
						IPlayer.Stub.getDefaultImpl().seekTo(position);
						return;
					}
					
					reply.readException();
				} catch (Throwable thrown) {
					throw rethrow(thrown);
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
			
			@Override
			public void setSurface2(Surface surface) {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				
				try {
					data.writeInterfaceToken("com.syvonix.lib.applet.media.video.IPlayer");
					// The presence flag must come before the Surface contents, because the stub
					// reads the flag first to decide whether to parse a Surface.
					if (surface != null) {
						data.writeInt(1);
						surface.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					
					if (!this.remote.transact(20, data, reply, 0)
							&& IPlayer.Stub.getDefaultImpl() != null) {
						IPlayer.Stub.getDefaultImpl().setSurface2(surface);
						return;
					}
					
					reply.readException();
				} catch (Throwable thrown) {
					throw rethrow(thrown);
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
			
			@Override
			public void setMuted(boolean muted) {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				
				try {
					data.writeInterfaceToken("com.syvonix.lib.applet.media.video.IPlayer");
					// Encoded as 1 or 0 for code 23.
					data.writeInt(muted ? 1 : 0);
					if (!this.remote.transact(23, data, reply, 0)
							&& IPlayer.Stub.getDefaultImpl() != null) {
						IPlayer.Stub.getDefaultImpl().setMuted(muted);
						return;
					}
					
					reply.readException();
				} catch (Throwable thrown) {
					throw rethrow(thrown);
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
			
			@Override
			public boolean isMuted() {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				
				boolean result;
				try {
					data.writeInterfaceToken("com.syvonix.lib.applet.media.video.IPlayer");
					IBinder binder = this.remote;
					result = false;
					// Same decoding as isPrepared: the result stays false unless the reply int is
					// non-zero.
					if (!binder.transact(24, data, reply, 0)
							&& IPlayer.Stub.getDefaultImpl() != null) {
						return IPlayer.Stub.getDefaultImpl().isMuted();
					}
					
					reply.readException();
					int value = reply.readInt();
					if (value != 0) {
						result = true;
					}
				} catch (Throwable thrown) {
					throw rethrow(thrown);
				} finally {
					reply.recycle();
					data.recycle();
				}
				
				return result;
			}
			
			@Override
			public void setPlaybackSpeed(float speed) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				
				try {
					data.writeInterfaceToken("com.syvonix.lib.applet.media.video.IPlayer");
					// The float is written after the token and read by the stub with readFloat
					// under code 25.
					data.writeFloat(speed);
					if (!this.remote.transact(25, data, reply, 0)
							&& IPlayer.Stub.getDefaultImpl() != null) {
						IPlayer.Stub.getDefaultImpl().setPlaybackSpeed(speed);
						return;
					}
					
					// With no catch block here, a RemoteException from transact or an exception
					// rethrown by readException reaches the caller directly, and finally still
					// recycles both Parcels.
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
			
			@Override
			public void setDataSource(String path, String appId, int pid) {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				
				try {
					data.writeInterfaceToken("com.syvonix.lib.applet.media.video.IPlayer");
					// Wire order path, appId, pid; the stub reads two strings and then an int in
					// the same order.
					data.writeString(path);
					data.writeString(appId);
					data.writeInt(pid);
					if (!this.remote.transact(27, data, reply, 0)
							&& IPlayer.Stub.getDefaultImpl() != null) {
						IPlayer.Stub.getDefaultImpl().setDataSource(path, appId, pid);
						return;
					}
					
					reply.readException();
				} catch (Throwable thrown) {
					throw rethrow(thrown);
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
			
			@Override
			public void setDataSourcePath(String path) {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				
				try {
					data.writeInterfaceToken("com.syvonix.lib.applet.media.video.IPlayer");
					// Only the path is sent, under code 21, unlike the three-value form of code
					// 27.
					data.writeString(path);
					if (!this.remote.transact(21, data, reply, 0)
							&& IPlayer.Stub.getDefaultImpl() != null) {
						IPlayer.Stub.getDefaultImpl().setDataSourcePath(path);
						return;
					}
					
					reply.readException();
				} catch (Throwable thrown) {
					throw rethrow(thrown);
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
			
			@Override
			public void setOnEndListener(OnErrorListener2 listener) {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				
				try {
					data.writeInterfaceToken("com.syvonix.lib.applet.media.video.IPlayer");
					IBinder binder;
					if (listener != null) {
						binder = listener.asBinder();
					} else {
						binder = null;
					}
					
					data.writeStrongBinder(binder);
					// Code 28, received by the stub as an OnErrorListener2 and passed to
					// setOnEndListener.
					if (!this.remote.transact(28, data, reply, 0)
							&& IPlayer.Stub.getDefaultImpl() != null) {
						IPlayer.Stub.getDefaultImpl().setOnEndListener(listener);
						return;
					}
					
					reply.readException();
				} catch (Throwable thrown) {
					throw rethrow(thrown);
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
			
			@Override
			public void setOnInfoListener(OnInfoListener listener) {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				
				try {
					data.writeInterfaceToken("com.syvonix.lib.applet.media.video.IPlayer");
					IBinder binder;
					if (listener != null) {
						binder = listener.asBinder();
					} else {
						binder = null;
					}
					
					data.writeStrongBinder(binder);
					// Code 29, received as an OnInfoListener.
					if (!this.remote.transact(29, data, reply, 0)
							&& IPlayer.Stub.getDefaultImpl() != null) {
						IPlayer.Stub.getDefaultImpl().setOnInfoListener(listener);
						return;
					}
					
					reply.readException();
				} catch (Throwable thrown) {
					throw rethrow(thrown);
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
			
			@Override
			public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				
				try {
					data.writeInterfaceToken("com.syvonix.lib.applet.media.video.IPlayer");
					IBinder binder;
					if (listener != null) {
						binder = listener.asBinder();
					} else {
						binder = null;
					}
					
					data.writeStrongBinder(binder);
					// Code 30, received as an OnBufferingUpdateListener.
					if (!this.remote.transact(30, data, reply, 0)
							&& IPlayer.Stub.getDefaultImpl() != null) {
						IPlayer.Stub.getDefaultImpl().setOnBufferingUpdateListener(listener);
						return;
					}
					
					reply.readException();
				} catch (Throwable thrown) {
					throw rethrow(thrown);
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
			
			@Override
			public void setOnSeekedListener(OnTimedTextListener listener) {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				
				try {
					data.writeInterfaceToken("com.syvonix.lib.applet.media.video.IPlayer");
					IBinder binder;
					if (listener != null) {
						binder = listener.asBinder();
					} else {
						binder = null;
					}
					
					data.writeStrongBinder(binder);
					// Code 31, received as an OnTimedTextListener and passed to
					// setOnSeekedListener.
					if (!this.remote.transact(31, data, reply, 0)
							&& IPlayer.Stub.getDefaultImpl() != null) {
						IPlayer.Stub.getDefaultImpl().setOnSeekedListener(listener);
						return;
					}
					
					reply.readException();
				} catch (Throwable thrown) {
					throw rethrow(thrown);
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
			
			@Override
			public void setOnSeekListener(OnCompletionListener listener) {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				
				try {
					data.writeInterfaceToken("com.syvonix.lib.applet.media.video.IPlayer");
					IBinder binder;
					if (listener != null) {
						binder = listener.asBinder();
					} else {
						binder = null;
					}
					
					data.writeStrongBinder(binder);
					// Code 32, received as an OnCompletionListener and passed to
					// setOnSeekListener.
					if (!this.remote.transact(32, data, reply, 0)
							&& IPlayer.Stub.getDefaultImpl() != null) {
						IPlayer.Stub.getDefaultImpl().setOnSeekListener(listener);
						return;
					}
					
					reply.readException();
				} catch (Throwable thrown) {
					throw rethrow(thrown);
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
			
			@Override
			public void setOnErrorListener(OnErrorListener listener) {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				
				try {
					data.writeInterfaceToken("com.syvonix.lib.applet.media.video.IPlayer");
					IBinder binder;
					if (listener != null) {
						binder = listener.asBinder();
					} else {
						binder = null;
					}
					
					data.writeStrongBinder(binder);
					// Code 33, received as an OnErrorListener.
					if (!this.remote.transact(33, data, reply, 0)
							&& IPlayer.Stub.getDefaultImpl() != null) {
						IPlayer.Stub.getDefaultImpl().setOnErrorListener(listener);
						return;
					}
					
					reply.readException();
				} catch (Throwable thrown) {
					throw rethrow(thrown);
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
			
			@Override
			public void setOnStateListener(OnStateListener listener) {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				
				try {
					data.writeInterfaceToken("com.syvonix.lib.applet.media.video.IPlayer");
					IBinder binder;
					if (listener != null) {
						binder = listener.asBinder();
					} else {
						binder = null;
					}
					
					data.writeStrongBinder(binder);
					// Code 34; the stub stores the listener straight into its stateListener field.
					if (!this.remote.transact(34, data, reply, 0)
							&& IPlayer.Stub.getDefaultImpl() != null) {
						IPlayer.Stub.getDefaultImpl().setOnStateListener(listener);
						return;
					}
					
					reply.readException();
				} catch (Throwable thrown) {
					throw rethrow(thrown);
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
			
			@Override
			public void setOnPositionChangeCallback(OnPositionChangeCallback onPositionChangeCallback) {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				
				try {
					data.writeInterfaceToken("com.syvonix.lib.applet.media.video.IPlayer");
					IBinder binder;
					if (onPositionChangeCallback != null) {
						binder = onPositionChangeCallback.asBinder();
					} else {
						binder = null;
					}
					
					data.writeStrongBinder(binder);
					// Code 35; the stub assigns its positionChangeCallback field directly.
					if (!this.remote.transact(35, data, reply, 0)
							&& IPlayer.Stub.getDefaultImpl() != null) {
						IPlayer.Stub.getDefaultImpl().setOnPositionChangeCallback(onPositionChangeCallback);
						return;
					}
					
					reply.readException();
				} catch (Throwable thrown) {
					throw rethrow(thrown);
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
			
			@Override
			public void setOnBackgroundPlaybackListener(OnBackgroundPlaybackListener onBackgroundPlaybackListener) {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				
				try {
					data.writeInterfaceToken("com.syvonix.lib.applet.media.video.IPlayer");
					IBinder binder;
					if (onBackgroundPlaybackListener != null) {
						binder = onBackgroundPlaybackListener.asBinder();
					} else {
						binder = null;
					}
					
					data.writeStrongBinder(binder);
					// Code 36; the stub assigns its backgroundPlaybackListener field directly.
					if (!this.remote.transact(36, data, reply, 0)
							&& IPlayer.Stub.getDefaultImpl() != null) {
						IPlayer.Stub.getDefaultImpl().setOnBackgroundPlaybackListener(onBackgroundPlaybackListener);
						return;
					}
					
					reply.readException();
				} catch (Throwable thrown) {
					throw rethrow(thrown);
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
			
			@Override
			public void release() {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				
				try {
					data.writeInterfaceToken("com.syvonix.lib.applet.media.video.IPlayer");
					// Code 37 with no arguments; the stub calls its own release.
					if (!this.remote.transact(37, data, reply, 0)
							&& IPlayer.Stub.getDefaultImpl() != null) {
						IPlayer.Stub.getDefaultImpl().release();
						return;
					}
					
					reply.readException();
				} catch (Throwable thrown) {
					throw rethrow(thrown);
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
			
			@Override
			public void reset() {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				
				try {
					data.writeInterfaceToken("com.syvonix.lib.applet.media.video.IPlayer");
					// Code 38 with no arguments; the stub calls its own reset.
					if (!this.remote.transact(38, data, reply, 0)
							&& IPlayer.Stub.getDefaultImpl() != null) {
						IPlayer.Stub.getDefaultImpl().reset();
						return;
					}
					
					reply.readException();
				} catch (Throwable thrown) {
					throw rethrow(thrown);
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
			
			@Override
			public boolean isInBackground() {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				
				boolean result;
				try {
					data.writeInterfaceToken("com.syvonix.lib.applet.media.video.IPlayer");
					IBinder binder = this.remote;
					// result starts at false and is set back to false at each step until a
					// non-zero reply int makes it true. Example: reply int 1 gives true, reply int
					// 0 gives false.
					boolean defaultValue = false;
					result = defaultValue;
					// Only when the stub did not handle code 39 and a default implementation
					// exists does the answer come from that implementation.
					if (!binder.transact(39, data, reply, 0)) {
						result = defaultValue;
						if (IPlayer.Stub.getDefaultImpl() != null) {
							result = IPlayer.Stub.getDefaultImpl().isInBackground();
							return result;
						}
					}
					
					reply.readException();
					int value = reply.readInt();
					result = defaultValue;
					if (value != 0) {
						result = true;
					}
				} catch (Throwable thrown) {
					throw rethrow(thrown);
				} finally {
					reply.recycle();
					data.recycle();
				}
				
				return result;
			}
			
			// rethrows any throwable without declaring it
			@SuppressWarnings("unchecked")
			private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
				// Same unchecked-rethrow trick as in Stub: the throwable keeps its type, and the
				// RuntimeException return type lets each catch block end with throw.
				throw (T) thrown;
			}
		}
	}
}
