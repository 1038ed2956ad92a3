/*
 * Unchecked error whose message the thrower supplies.
 */
package talvatra;

/**
 * Thrown when a revision graph is built from no log entry.
 */
public class NoRevisionsException extends RuntimeException {
    public NoRevisionsException(String message) {
        super(message);
    }
}
