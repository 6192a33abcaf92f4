/*
 * Plays the Dart end of the app's channels in tests. It registers handlers on the engine's binary
 * messenger that store each message arriving on the events, status and power channels. It sends
 * method calls to the platform side and receives the reply through its own CallResult methods.
 * answer is reset before every call, so a reply that does not arrive during the send leaves
 * NO_ANSWER.
 */
package com.galrevan.app;

import app.text.ChannelCall;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import reply.CallResult;

/** Plays the Dart side of the app's channels through the messenger stand-in, keeping what reaches it. */
final class DartSide implements CallResult {
    static final String NOT_IMPLEMENTED = "notImplemented";
    /**
     * Marker values that no real reply is expected to equal. NO_ANSWER means that none of the
     * result methods ran during call().
     */
    static final String NO_ANSWER = "noAnswer";

    final BinaryMessenger messenger;
    final List<Object> events = new ArrayList<>();
    final List<Object> status = new ArrayList<>();
    final List<Object> powerCalls = new ArrayList<>();
    Object answer;

    /**
     * Must be built after the activity's onCreate, because the messenger is reached through the
     * delegate that onCreate creates.
     */
    DartSide(MainActivity activity) {
        messenger = activity.delegate.flutterEngine.dartExecutor.binaryMessenger;
        messenger.setDartHandler("galrevan/events", (message, reply) -> events.add(message));
        messenger.setDartHandler("galrevan/status", (message, reply) -> status.add(message));
        messenger.setDartHandler("galrevan/power", (message, reply) -> powerCalls.add(message));
    }

    /** Calls a method on a channel with key, value pairs as its arguments, and gives its answer. */
    Object call(String channel, String method, Object... keysAndValues) {
        // Reset first so that a call left unanswered cannot show the previous call's answer.
        answer = NO_ANSWER;
        messenger.sendToPlatform(channel, new ChannelCall(method, map(keysAndValues)), this);
        return answer;
    }

    static HashMap<String, Object> map(Object... keysAndValues) {
        HashMap<String, Object> map = new HashMap<>();
        // Reads the arguments in pairs: each even index is a String key and the next index is its
        // value, so the count must be even.
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    @Override
    public void success(Object result) {
        answer = result;
    }

    @Override
    public void error(String code, String message, Object details) {
        // An error is recorded by its code alone, for example "permission_denied". The message and
        // details are dropped.
        answer = code;
    }

    @Override
    public void notImplemented() {
        answer = NOT_IMPLEMENTED;
    }
}
