// Stand-in for the androidx lifecycle registry: keeps the last event it handled.
package androidx.lifecycle;

public final class LifecycleRegistry {
    public Lifecycle.Event last;

    public void handleLifecycleEvent(Lifecycle.Event event) {
        last = event;
    }
}
