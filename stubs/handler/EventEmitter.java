// Stand-in for the Flutter embedding's event sink: sends each event to the Dart side of an event channel.
package handler;

public interface EventEmitter {
    void emit(Object event);
}
