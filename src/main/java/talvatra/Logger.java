/*
 * Thin wrapper that maps trace, debug, info, warn and error onto the java.util.logging levels
 * finest, fine, info, warning and severe.
 */
package talvatra;

import java.util.function.Supplier;
import java.util.logging.Level;

/**
 * A named logger that hands its records on to java.util.logging.
 */
public final class Logger {
    private final java.util.logging.Logger logger;

    Logger(String name) {
        this.logger = java.util.logging.Logger.getLogger(name);
    }

    public void trace(Supplier<String> message) {
        // The supplier runs only when FINEST is enabled, so a costly message is built only when it
        // is logged.
        logger.finest(message);
    }

    public void debug(Supplier<String> message) {
        logger.fine(message);
    }

    public void debug(String message) {
        logger.fine(message);
    }

    public void info(String message) {
        logger.info(message);
    }

    public void warn(String message) {
        logger.warning(message);
    }

    public void warn(String message, Throwable throwable) {
        logger.log(Level.WARNING, message, throwable);
    }

    public void error(String message) {
        logger.severe(message);
    }

    public void error(String message, Throwable throwable) {
        logger.log(Level.SEVERE, message, throwable);
    }

    public void error(Throwable throwable) {
        // The record's message is the throwable's own message, which may be null.
        logger.log(Level.SEVERE, throwable.getMessage(), throwable);
    }
}
