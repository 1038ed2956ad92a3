/*
 * Value holder for one log revision; the changed-path set is kept as given, not copied.
 */
package talvatra;

import java.util.Set;

import org.apache.subversion.javahl.types.ChangePath;
import org.jetbrains.annotations.NotNull;

/**
 * One revision of a repository's log with its changed paths, as javahl reports them.
 */
public final class LogEntry {
    private final long revision;
    private final Set<ChangePath> changedPaths;

    public LogEntry(long revision, Set<ChangePath> changedPaths) {
        this.revision = revision;
        // A null set becomes an empty one, so getChangedPaths never returns null and callers can
        // iterate at once.
        this.changedPaths = changedPaths == null ? Set.of() : changedPaths;
    }

    public long getRevision() {
        return revision;
    }

    @NotNull
    public Set<ChangePath> getChangedPaths() {
        return changedPaths;
    }
}
