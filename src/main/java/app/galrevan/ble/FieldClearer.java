package app.galrevan.ble;

import com.galrevan.app.MainActivity;

// Clears one of the activity's sinks, chosen by kind.
public final class FieldClearer {
    public final int kind;
    public final MainActivity activity;

    public FieldClearer(MainActivity activity, int i) {
        this.kind = i;
        this.activity = activity;
    }

    /**
     * Kind 0 clears the status sink; any other kind clears the event sink.
     */
    public final void run() {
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
