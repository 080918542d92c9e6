// Stand-in for Flutter's io.flutter.app.FlutterApplication (called members only). Flutter's engine is not in
// this build, so there is no engine loader to start: it is a plain Application.
package io.flutter.app;

import android.app.Application;

public class FlutterApplication extends Application {
}
