// Stand-in for the Flutter engine's binary messenger: joins the platform side and the Dart side of each
// channel by name. A test or the example plays the Dart side through setDartHandler and sendToPlatform.
package io.flutter.plugin.common;

import java.util.HashMap;

import reply.CallResult;

public final class BinaryMessenger {
    public interface Handler {
        void onMessage(Object message, CallResult reply);
    }

    private final HashMap<String, Handler> platformHandlers = new HashMap<>();
    private final HashMap<String, Handler> dartHandlers = new HashMap<>();

    // Sets the platform side's handler of a channel.
    public void setMessageHandler(String channel, Handler handler) {
        platformHandlers.put(channel, handler);
    }

    public void setDartHandler(String channel, Handler handler) {
        dartHandlers.put(channel, handler);
    }

    public void sendToPlatform(String channel, Object message, CallResult reply) {
        Handler handler = platformHandlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMessage(message, reply);
        }
    }

    // Dropped when the Dart side has no handler on that channel.
    public void sendToDart(String channel, Object message, CallResult reply) {
        Handler handler = dartHandlers.get(channel);
        if (handler != null) {
            handler.onMessage(message, reply);
        }
    }
}
