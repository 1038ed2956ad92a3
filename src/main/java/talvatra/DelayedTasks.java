/*
 * Runs tasks after a delay on one shared background thread, so tasks run one at a time in the
 * order they fall due.
 */
package talvatra;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

final class DelayedTasks {
    private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "delayed-tasks");
        // A daemon thread does not keep the JVM from exiting while tasks are pending.
        thread.setDaemon(true);
        return thread;
    });

    private DelayedTasks() {
    }

    static void schedule(long millis, Runnable task) {
        scheduler.schedule(task, millis, TimeUnit.MILLISECONDS);
    }
}
