// Stand-in for the androidx lifecycle registry: keeps the last event it handled.
package androidx.lifecycle;

public final class j_2 {
    public d_2 last;

    public void a(d_2 event) {
        last = event;
    }
}
