// Stand-in for Flutter's io.flutter.plugin.common.BinaryMessenger (called members only). Flutter encodes each
// method call into bytes for the Dart side; with no Dart side here, calls travel as MethodCall objects.
package io.flutter.plugin.common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface BinaryMessenger {
    /**
     * Sends a call from the host to Dart on the named channel.
     */
    void send(@NonNull String channel, @NonNull MethodCall call);

    /**
     * Sets (or, with null, clears) the host's handler for the calls Dart makes on the named channel.
     */
    void setMessageHandler(@NonNull String channel, @Nullable MethodChannel.MethodCallHandler handler);
}
