package com.syvonix.mop.plugins.apis.media;

import android.content.Context;

import com.syvonix.lib.applet.api.BaseApi;
import com.syvonix.lib.applet.interfaces.ICallback;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

/**
 * Exposes the audio recording calls to the applet runtime; both handlers do nothing yet, so
 * callers get no callback.
 */
public final class AudioRecordPlugin extends BaseApi {

  static {
    new Companion(null);
  }

  private AudioRecordPlugin() {
    super((Context) null);
  }

  public AudioRecordPlugin(Context context) {
    super(context);
    Intrinsics.checkNotNullParameter(context, "context");
  }

  private final void handleStartRecord(final JSONObject paramJson, final ICallback callback) {
    // 还未实现
  }

  private final void handleStopRecord(final JSONObject paramJson, final ICallback callback) {
    // 还未实现
  }

  @Override
  public String[] apis() {
    // These names must match the strings tested in invoke, or the event is never routed.
    return new String[]{"startRecord", "stopRecord"};
  }

  @Override
  public void invoke(final String event, final JSONObject param, final ICallback callback) {
    Intrinsics.checkNotNullParameter(event, "event");
    Intrinsics.checkNotNullParameter(param, "param");
    Intrinsics.checkNotNullParameter(callback, "callback");
    // The hash picks a case, then equals confirms the name so a colliding hash falls through and
    // does nothing.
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
