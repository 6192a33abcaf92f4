/*
 * Runnable whose target type depends on kind. Kind 0 retries the connection for a
 * BleGattCallback's activity, 1 prefetches Flutter's default font manager, 2 sends pending pause
 * or stop lifecycle events, and any other kind hides a platform view holder. Each branch casts
 * target, so a target that doesn't match its kind throws ClassCastException.
 */
package app.galrevan.ble;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import engine.LoaderTask;

import io.flutter.plugin.platform.PlatformViewHolder;

// Runs a deferred action on the given target; kind picks the action.
public final class DispatchTask implements Runnable {
    public final int kind;
    public final Object target;

    public DispatchTask(final int kind, final Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 0:
                ((BleGattCallback)this.target).activity.connectDevice(((BleGattCallback)this.target).activity.connectedAddress);
                return;
            case 1:
                ((LoaderTask)this.target).loader.flutterJni.prefetchDefaultFontManager();
                return;
            case 2:
                final ProcessLifecycleOwner owner = (ProcessLifecycleOwner)this.target;
                final LifecycleRegistry registry = owner.registry;
                // Pause is sent only when no activity is resumed. Stop also needs no started
                // activity and a pause already recorded, so this task sends ON_STOP only after a
                // pause.
                if (owner.resumedCounter == 0) {
                    owner.pauseSent = true;
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
                }
                if (owner.startedCounter == 0 && owner.pauseSent) {
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
                    owner.stopSent = true;
                }
                return;
            default:
                ((PlatformViewHolder)this.target).setVisible(false);
                return;
        }
    }

}
