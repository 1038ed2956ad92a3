/*
 * Unchecked error with a fixed message; callers need not declare it.
 */
package talvatra;

/**
 * Thrown when the first log entry handled is not the root's revision.
 */
public class MissingRevisionException extends RuntimeException {
    public MissingRevisionException() {
        super("The log does not start at the root's revision.");
    }
}
