/*
 * Reads settings from JVM system properties, falling back to a given default when a key is unset.
 */
package talvatra;

/**
 * Preferences read from the JVM's system properties (-Dkey=value).
 */
public final class Preferences {
    public static final String architecture = System.getProperty("os.arch");

    private Preferences() {
    }

    public static String get(String key, String defaultValue) {
        return System.getProperty(key, defaultValue);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        String value = System.getProperty(key);
        // A set value other than true, in any letter case, gives false rather than the default.
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }
}
