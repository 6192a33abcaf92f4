// Stand-in for the Flutter embedding's method call result: the answer to one call.
package reply;

public interface CallResult {
    void success(Object result);

    void error(String code, String message, Object details);

    void notImplemented();
}
