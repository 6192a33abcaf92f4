// Stand-in for the Flutter activity's delegate, which holds the engine.
package io.flutter.embedding.android;

import io.flutter.embedding.engine.FlutterEngine;

public final class ActivityDelegate {
    public final FlutterEngine flutterEngine = new FlutterEngine();
}
