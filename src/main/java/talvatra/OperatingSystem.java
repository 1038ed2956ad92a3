/*
 * Detects the platform from os.name, read and lowercased once; without that property both checks
 * give false.
 */
package talvatra;

public final class OperatingSystem {
    private static final String name = System.getProperty("os.name", "").toLowerCase();

    private OperatingSystem() {
    }

    public static boolean isWindows() {
        return name.startsWith("windows");
    }

    public static boolean isMacOS() {
        return name.startsWith("mac");
    }
}
