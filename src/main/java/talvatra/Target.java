/*
 * Collects registered jobs under a lock and hands out snapshots of them.
 */
package talvatra;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * What jobs are offered on, such as a view's menu: it holds the jobs registered on it.
 */
public class Target {
    private final List<Job> jobs = new ArrayList<>();

    synchronized void register(@NotNull Job job) {
        jobs.add(job);
    }

    @NotNull
    public synchronized List<Job> getJobs() {
        // A copy, so jobs registered later do not appear in a list already returned.
        return Collections.unmodifiableList(new ArrayList<>(jobs));
    }
}
