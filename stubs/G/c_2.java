// Stand-in for the Flutter engine: its Dart executor.
package G;

public final class c_2 {
    public final DartExecutor c = new DartExecutor();
}
