/*
 * Runnable that carries a payload to one activity outlet chosen by kind. Kind 0 emits it on the
 * event sink, 1 on the status sink, and 2 sends it as a3Status on the power channel. Any other
 * kind treats the payload as a device address and connects to it.
 */
package app.galrevan.ble;

import com.galrevan.app.MainActivity;

import handler.EventEmitter;

import java.io.Serializable;

// Delivers a payload to the activity; kind picks the target.
public final class EventTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final Serializable payload;

    public EventTask(final MainActivity activity, final Serializable payload, final int kind) {
        this.kind = kind;
        this.activity = activity;
        this.payload = payload;
    }

    @Override
    public void run() {
        // Kind 3, used by the connect call, reaches this default branch.
        switch (kind) {
            default:
                activity.connectDevice((String)payload);
                return;
            case 0:
                // The sink is read once into a local, so the null check and the emit use the same
                // object.
                final EventEmitter eventSink = activity.eventSink;
                if (eventSink != null) {
                    eventSink.emit(payload);
                }
                return;
            case 1:
                final EventEmitter statusSink = activity.statusSink;
                // Like events, statuses are dropped when no listener is attached.
                if (statusSink != null) {
                    statusSink.emit(payload);
                }
                return;
            case 2:
                // No result callback is passed, so any reply from the Dart side is ignored.
                activity.powerChannel.invokeMethod("a3Status", payload, null);
                return;
        }
    }
}
