// Stand-in for a Flutter channel of the given name on the messenger (kind 1 a method channel, 0 an event channel).
package O;

import G.BinaryMessenger;

import app.text.ChannelCall;

import handler.CallHandler;

import reply.CallResult;

public final class g_2 {
    public final BinaryMessenger a;
    public final String b;

    public g_2(BinaryMessenger messenger, String name, int kind) {
        this.a = messenger;
        this.b = name;
    }

    // Makes the handler the platform side of this method channel.
    public void b(CallHandler handler) {
        a.g(b, (message, reply) -> handler.onMethodCall((ChannelCall) message, reply));
    }

    public void invokeMethod(String method, Object arguments, CallResult result) {
        a.sendToDart(b, new ChannelCall(method, arguments), result);
    }
}
