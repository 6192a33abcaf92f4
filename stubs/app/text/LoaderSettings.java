// Stand-in for the Flutter loader's settings, which StyledText.getLibraryFile expects in its spans slot.
package app.text;

public final class LoaderSettings {
}
