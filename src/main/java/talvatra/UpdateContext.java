/*
 * Lets running downloads poll whether the update has been cancelled.
 */
package talvatra;

/**
 * Where an update runs; a cancelled context stops its downloads.
 */
public interface UpdateContext {
    boolean isCancelled();
}
