// Stand-in for the androidx lifecycle events that DispatchTask sends.
package androidx.lifecycle;

public enum d_2 {
    ON_PAUSE,
    ON_STOP
}
