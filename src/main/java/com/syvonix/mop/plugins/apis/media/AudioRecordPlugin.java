/*
 * Bridges the applet calls startRecord and stopRecord to the shared RecordHelper recorder. invoke
 * routes each event name to its handler. Starting asks for the microphone permission, prepares an
 * MP3 config in the applet's temp folder, registers a result listener that answers the startRecord
 * callback, and then starts recording. Stopping halts the shared recorder and answers its own
 * callback at once.
 */
package com.syvonix.mop.plugins.apis.media;

import android.Manifest;
import android.content.Context;

import com.syvonix.lib.applet.api.BaseApi;
import com.syvonix.lib.applet.api.CallbackHandlerKt;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.modules.permission.PermissionKt;
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.RecordConfig;
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.RecordHelper;

import java.io.File;

import kotlin.Unit;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Exposes the audio recording calls to the applet runtime.
 */
public final class AudioRecordPlugin extends BaseApi {

  static {
    new Companion(null);
  }

  /**
   * Passes a null context to BaseApi; only the public constructor checks its argument.
   */
  private AudioRecordPlugin() {
    super((Context) null);
  }

  public AudioRecordPlugin(Context context) {
    super(context);
    Intrinsics.checkNotNullParameter(context, "context");
  }

  /**
   * Records the microphone into the applet's temp folder; the startRecord callback answers with the
   * file's tempFilePath once stopRecord ends the recording.
   */
  private final void handleStartRecord(final JSONObject paramJson, final ICallback callback) {
    // The context must be a FinAppHomeActivity because its app config supplies the temp path; any
    // other context makes this cast throw.
    final FinAppHomeActivity activity = (FinAppHomeActivity) getContext();
    PermissionKt.checkPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, () -> {
      RecordConfig config = new RecordConfig();
      config.setFormat(RecordConfig.RecordFormat.MP3);
      config.setRecordDir(activity.mAppConfig.getMiniAppTempPath(activity));
      // Creates the folder so the recorder has somewhere to write; when the folder already exists,
      // mkdirs just returns false and recording goes on.
      new File(config.getRecordDir()).mkdirs();
      RecordHelper.getInstance().setRecordResultListener((file, duration) -> {
        try {
          callback.onSuccess(new JSONObject().put("tempFilePath", "finfile://" + file.getName()));
        } catch (JSONException e) {
          callback.onFail();
        }
      });
      // Example: at millisecond count 12345 the file is tmp_record_12345 plus the format's
      // extension, inside the temp folder.
      String filePath = new File(config.getRecordDir(), "tmp_record_" + System.currentTimeMillis() + config.getFormat().getExtension()).getAbsolutePath();
      RecordHelper.getInstance().start(filePath, config);
      return Unit.INSTANCE;
    }, null, permissions -> {
      // Denied permissions are reported under the startRecord name, together with the denied list.
      CallbackHandlerKt.unauthorized(callback, "startRecord", permissions);
      return Unit.INSTANCE;
    }, () -> {
      CallbackHandlerKt.disableAuthorized(callback, "startRecord");
      return Unit.INSTANCE;
    });
  }

  private final void handleStopRecord(final JSONObject paramJson, final ICallback callback) {
    RecordHelper.getInstance().stop();
    // Succeeds with no data right after asking the recorder to stop; the recorded file reaches the
    // applet through the listener set by startRecord.
    callback.onSuccess(null);
  }

  @Override
  public String[] apis() {
    return new String[]{"startRecord", "stopRecord"};
  }

  @Override
  public void invoke(final String event, final JSONObject param, final ICallback callback) {
    Intrinsics.checkNotNullParameter(event, "event");
    Intrinsics.checkNotNullParameter(param, "param");
    Intrinsics.checkNotNullParameter(callback, "callback");
    // Switches on the event's hash and then confirms with equals, so only the exact names
    // dispatch; any other event leaves without touching the callback.
    switch(event.hashCode()) {
        case -1909077165: {
            if(event.equals("startRecord")) {
                this.handleStartRecord(param, callback);
                break;
            }
            break;
        }
        case -1391995149: {
            if(event.equals("stopRecord")) {
                this.handleStopRecord(param, callback);
                break;
            }
        }
    }
  }

  public static final class Companion {
    private Companion() {
    }

    public Companion(DefaultConstructorMarker $constructor_marker) {
      this();
    }
  }
}
