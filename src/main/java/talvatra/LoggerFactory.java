/*
 * Each call makes a new wrapper, but java.util.logging hands back one shared logger per name
 * behind it.
 */
package talvatra;

/**
 * Gives the logger of a name; getInstance and getLogger are the same call.
 */
public final class LoggerFactory {
    private LoggerFactory() {
    }

    public static Logger getInstance(String name) {
        return new Logger(name);
    }

    public static Logger getLogger(String name) {
        return getInstance(name);
    }
}
