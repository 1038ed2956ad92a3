/*
 * Gives the fixed program name and the settings location, which is looked up in Preferences anew
 * on every call.
 */
package talvatra;

import java.nio.file.Path;

/**
 * The program's name and where its settings are: the preferences settings.directory (default the
 * user's home) and settings.name (default ".talvatra").
 */
public final class AppInfo {
    private AppInfo() {
    }

    public static String getName() {
        return "Talvatra";
    }

    public static Path getSettingsDirectory() {
        // Path.of throws InvalidPathException when the preference holds a string the file system
        // cannot parse as a path.
        return Path.of(Preferences.get("settings.directory", System.getProperty("user.home")));
    }

    public static String getSettingsName() {
        return Preferences.get("settings.name", ".talvatra");
    }
}
