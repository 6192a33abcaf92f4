package app.galrevan.ble;

import com.galrevan.app.MainActivity;

import handler.EventEmitter;

// Sets or clears one of the activity's sinks, chosen by kind.
public final class FieldClearer {
    public final int kind;
    public final MainActivity activity;

    public FieldClearer(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    /**
     * Kind 0 sets the status sink; any other kind sets the event sink.
     */
    public final void listen(EventEmitter sink) {
        switch (this.kind) {
            case 0:
                this.activity.statusSink = sink;
                return;
            default:
                this.activity.eventSink = sink;
                return;
        }
    }

    /**
     * Kind 0 clears the status sink; any other kind clears the event sink.
     */
    public final void cancel() {
        switch (this.kind) {
            case 0:
                this.activity.statusSink = null;
                return;
            default:
                this.activity.eventSink = null;
                return;
        }
    }

}
