// Stand-in for the androidx process lifecycle owner: counts of started (a) and resumed (b) activities,
// whether pause (c) and stop (d) were sent, and its registry (f).
package androidx.lifecycle;

public final class m {
    public int a;
    public int b;
    public boolean c;
    public boolean d;
    public final j_2 f = new j_2();
}
