// Stand-in for io.flutter.plugins.GeneratedPluginRegistrant, which the Flutter tool generates from the Dart
// packages of the app. No Dart packages are in this build, so it has no plugin to register.
package io.flutter.plugins;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {
    public static void registerWith(@NonNull FlutterEngine flutterEngine) {
    }
}
