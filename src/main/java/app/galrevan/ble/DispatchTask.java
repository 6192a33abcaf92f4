package app.galrevan.ble;

import androidx.lifecycle.j_2;
import androidx.lifecycle.m;

import engine.LoaderTask;

import io.flutter.plugin.platform.k_2;

// Runs a deferred action on the given target; kind picks the action.
public final class DispatchTask implements Runnable {
    public final int kind;
    public final Object target;

    public DispatchTask(final int kind, final Object o) {
        this.kind = kind;
        this.target = o;
    }

    @Override
    public void run() {
        // Kind 0 reconnects to the last address, 1 prefetches fonts, 2 advances the lifecycle, any
        // other hides the target view.
        switch (this.kind) {
            case 0:
                ((BleGattCallback)this.target).activity.connectDevice(((BleGattCallback)this.target).activity.connectedAddress);
                return;
            case 1:
                ((LoaderTask)this.target).loader.flutterJni.prefetchDefaultFontManager();
                return;
            case 2:
                final m owner = (m)this.target;
                final j_2 registry = owner.f;
                // Pause only when nothing is resumed, and stop only once paused with nothing
                // started.
                if (owner.b == 0) {
                    owner.c = true;
                    registry.a(androidx.lifecycle.d_2.ON_PAUSE);
                }
                if (owner.a == 0 && owner.c) {
                    registry.a(androidx.lifecycle.d_2.ON_STOP);
                    owner.d = true;
                }
                return;
            default:
                ((k_2)this.target).c(false);
                return;
        }
    }

}
