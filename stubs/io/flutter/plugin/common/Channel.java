// Stand-in for a Flutter channel of the given name on the messenger (kind 1 a method channel, 0 an event channel).
package io.flutter.plugin.common;

import app.text.ChannelCall;

import handler.CallHandler;

import reply.CallResult;

public final class Channel {
    public final BinaryMessenger messenger;
    public final String name;

    public Channel(BinaryMessenger messenger, String name, int kind) {
        this.messenger = messenger;
        this.name = name;
    }

    // Makes the handler the platform side of this method channel.
    public void setMethodCallHandler(CallHandler handler) {
        messenger.setMessageHandler(name, (message, reply) -> handler.onMethodCall((ChannelCall) message, reply));
    }

    public void invokeMethod(String method, Object arguments, CallResult result) {
        messenger.sendToDart(name, new ChannelCall(method, arguments), result);
    }
}
