// Stand-in for the Flutter embedding's event channel handler: "listen" hands the stream handler an
// EventEmitter that sends each event to the Dart side, "cancel" runs the stream handler's cancel half.
package F;

import G.BinaryMessenger;

import O.g_2;

import app.galrevan.ble.FieldClearer;
import app.text.ChannelCall;

import reply.CallResult;

public final class J_2 implements BinaryMessenger.Handler {
    private final g_2 channel;
    private final FieldClearer streamHandler;

    public J_2(g_2 channel, FieldClearer streamHandler) {
        this.channel = channel;
        this.streamHandler = streamHandler;
    }

    @Override
    public void onMessage(Object message, CallResult reply) {
        String method = ((ChannelCall) message).method;
        if ("listen".equals(method)) {
            streamHandler.listen(event -> channel.a.sendToDart(channel.b, event, null));
        } else if ("cancel".equals(method)) {
            streamHandler.run();
        } else {
            reply.notImplemented();
            return;
        }
        reply.success(null);
    }
}
