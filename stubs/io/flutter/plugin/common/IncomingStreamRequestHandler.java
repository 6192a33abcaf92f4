// Stand-in for the Flutter embedding's event channel handler: "listen" hands the stream handler an
// EventEmitter that sends each event to the Dart side, "cancel" runs the stream handler's cancel half.
package io.flutter.plugin.common;

import app.galrevan.ble.FieldClearer;
import app.text.ChannelCall;

import reply.CallResult;

public final class IncomingStreamRequestHandler implements BinaryMessenger.Handler {
    private final Channel channel;
    private final FieldClearer streamHandler;

    public IncomingStreamRequestHandler(Channel channel, FieldClearer streamHandler) {
        this.channel = channel;
        this.streamHandler = streamHandler;
    }

    @Override
    public void onMessage(Object message, CallResult reply) {
        String method = ((ChannelCall) message).method;
        if ("listen".equals(method)) {
            streamHandler.listen(event -> channel.messenger.sendToDart(channel.name, event, null));
        } else if ("cancel".equals(method)) {
            streamHandler.cancel();
        } else {
            reply.notImplemented();
            return;
        }
        reply.success(null);
    }
}
