// Stand-in for the Flutter engine's Dart executor, which holds the binary messenger.
package G;

public final class DartExecutor {
    public final BinaryMessenger f = new BinaryMessenger();
}
