// Stand-in for Flutter's io.flutter.embedding.engine.dart.DartExecutor (called members only). No Dart code runs:
// what the host sends to Dart is logged (tag "FlutterChannel") and kept in order, and handleMessageFromDart lets
// a test or the start command play Dart's side of a channel.
package io.flutter.embedding.engine.dart;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DartExecutor implements BinaryMessenger {
    private static final String TAG = "FlutterChannel";

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final List<MethodCall> sentToDart = new ArrayList<>();

    @Override
    public void send(@NonNull String channel, @NonNull MethodCall call) {
        Log.i(TAG, "host -> dart [" + channel + "] " + call);
        sentToDart.add(call);
    }

    @Override
    public void setMessageHandler(@NonNull String channel, @Nullable MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /**
     * The calls the host has sent to Dart, oldest first.
     */
    @NonNull
    public List<MethodCall> getSentToDart() {
        return new ArrayList<>(sentToDart);
    }

    /**
     * Delivers a call as Dart would make it on the named channel; the host's reply goes to result and is logged.
     */
    public void handleMessageFromDart(@NonNull String channel, @NonNull MethodCall call,
                                      @NonNull final MethodChannel.Result result) {
        Log.i(TAG, "dart -> host [" + channel + "] " + call);
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            Log.i(TAG, "no handler on [" + channel + "]");
            result.notImplemented();
            return;
        }
        handler.onMethodCall(call, new MethodChannel.Result() {
            @Override
            public void success(@Nullable Object reply) {
                Log.i(TAG, "host reply [" + channel + "] " + call.method + " success " + reply);
                result.success(reply);
            }

            @Override
            public void error(@NonNull String errorCode, @Nullable String errorMessage,
                              @Nullable Object errorDetails) {
                Log.i(TAG, "host reply [" + channel + "] " + call.method + " error " + errorCode + " "
                    + errorMessage);
                result.error(errorCode, errorMessage, errorDetails);
            }

            @Override
            public void notImplemented() {
                Log.i(TAG, "host reply [" + channel + "] " + call.method + " not implemented");
                result.notImplemented();
            }
        });
    }
}
