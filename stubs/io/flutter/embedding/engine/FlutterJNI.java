// Stand-in for the Flutter engine's JNI: logging, and a font prefetch that is the engine's own work.
package io.flutter.embedding.engine;

import android.util.Log;

public class FlutterJNI {
    // Writes the message to the log.
    public static void log(String message) {
        Log.i("flutter", message);
    }

    // The engine prefetches its font manager; with no engine here there is nothing to fetch.
    public void prefetchDefaultFontManager() {
    }
}
