// Stand-in for the Flutter embedding's method call handler: the platform side of a method channel.
package handler;

import app.text.ChannelCall;

import reply.CallResult;

public interface CallHandler {
    void onMethodCall(ChannelCall call, CallResult result);
}
