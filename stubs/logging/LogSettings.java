// Stand-in for the Flutter engine's log settings, whose presence lets StyledText.logFormatted log.
package logging;

public final class LogSettings {
}
