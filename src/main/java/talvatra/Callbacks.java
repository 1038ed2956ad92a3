/*
 * Threading helpers: running a task under an object's monitor, and guarding against the AWT event
 * thread.
 */
package talvatra;

import java.awt.EventQueue;

public final class Callbacks {
    private Callbacks() {
    }

    /**
     * A runnable that runs the given one while it holds the lock of owner.
     */
    public static Runnable wrap(Runnable runnable, Object owner) {
        return () -> {
            // Runs are serialized with any other code synchronized on owner, and the lock is
            // released even when runnable throws.
            synchronized (owner) {
                runnable.run();
            }
        };
    }

    /**
     * Fails on the AWT event thread, where blocking work must not run.
     */
    public static void checkThread() {
        if (EventQueue.isDispatchThread()) {
            throw new IllegalStateException("Must not be called on the event dispatch thread.");
        }
    }
}
