// Stand-in for the Flutter activity's delegate, which holds the engine.
package F;

import G.c_2;

public final class ActivityDelegate {
    public final c_2 b = new c_2();
}
