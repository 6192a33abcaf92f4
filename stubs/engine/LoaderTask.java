// Stand-in for the Flutter loader's start-up task, which holds the loader.
package engine;

public final class LoaderTask {
    public final FlutterLoader loader;

    public LoaderTask(FlutterLoader loader) {
        this.loader = loader;
    }
}
