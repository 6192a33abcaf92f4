/*
 * Answers method calls from Flutter by method name. Kind 0 serves the main BLE channel: scanning,
 * connecting, queries, power and device commands. Any other kind serves a smaller channel that
 * handles only setPower and getLastA3Status. Unknown methods reply notImplemented.
 */
package app.galrevan.ble;

import app.text.ChannelCall;

import com.galrevan.app.MainActivity;

import handler.CallHandler;

import reply.CallResult;

// Handles method calls from the Flutter side; kind picks the channel.
public final class BleMethodHandler implements CallHandler {
    public final int kind;
    public final MainActivity activity;

    public BleMethodHandler(final MainActivity activity, final int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onMethodCall(final ChannelCall call, final CallResult result) {
        switch (kind) {
            case 0:
                switch (call.method) {
                    // Scanning, reconnecting and connecting do not reply to result here. Each one
                    // passes result and the task to run on to ensurePermissions.
                    case "startScan": {
                        activity.ensurePermissions(result, new BleTask(activity, 3));
                        return;
                    }
                    case "reconnectLast": {
                        activity.ensurePermissions(result, new BleTask(activity, 4));
                        return;
                    }
                    case "queryAll": {
                        activity.scheduleQueries();
                        result.success(null);
                        return;
                    }
                    case "disconnect": {
                        activity.disconnect(false);
                        result.success(null);
                        return;
                    }
                    case "connect": {
                        // EventTask kind 3 falls to its default branch, which calls connectDevice
                        // with id. A missing id is passed along as null.
                        final String id = (String)call.argument("id");
                        activity.ensurePermissions(result, new EventTask(activity, id, 3));
                        return;
                    }
                    case "setPower": {
                        // A missing or null enabled argument counts as false.
                        final Boolean enabled = (Boolean)call.argument("enabled");
                        activity.sendPowerState(enabled != null && enabled);
                        result.success(null);
                        return;
                    }
                    case "dispose": {
                        activity.stopScanning();
                        activity.disconnect(false);
                        result.success(null);
                        return;
                    }
                    case "setMode": {
                        // Sends code 164 with three bytes: target, mode and intensity, whose
                        // defaults are 0, 1 and 0. Each int is cast to a byte, so values above 127
                        // wrap to negative numbers; for example, 200 becomes -56.
                        activity.sendFrame(164, new byte[] { (byte)MainActivity.getIntParam(call, "target", 0), (byte)MainActivity.getIntParam(call, "mode", 1), (byte)MainActivity.getIntParam(call, "intensity", 0) });
                        result.success(null);
                        return;
                    }
                    case "setIntensity": {
                        // Sends code 165 with two bytes, target and intensity, both defaulting to
                        // 0.
                        activity.sendFrame(165, new byte[] { (byte)MainActivity.getIntParam(call, "target", 0), (byte)MainActivity.getIntParam(call, "intensity", 0) });
                        result.success(null);
                        return;
                    }
                    default:
                        result.notImplemented();
                        return;
                }
            // Here getLastA3Status replies with the stored lastStatus as it is, which may be null.
            default:
                if ("setPower".equals(call.method)) {
                    final Boolean enabled = (Boolean)call.argument("enabled");
                    activity.sendPowerState(enabled != null && enabled);
                    result.success(null);
                    return;
                }
                if ("getLastA3Status".equals(call.method)) {
                    result.success(activity.lastStatus);
                    return;
                }
                result.notImplemented();
        }
    }
}
