/*
 * Debug flag read from Preferences once, at class initialization; later changes go unseen.
 */
package talvatra;

public final class DebugFlags {
    public static final boolean DEBUG = Preferences.getBoolean("debug", false);

    private DebugFlags() {
    }
}
