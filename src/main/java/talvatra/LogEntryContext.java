/*
 * Converts a javahl log entry into PathChange objects for the paths under the read location. Each
 * action becomes a ChangeType and each copy source a PathLocation in the same repository root;
 * ChangeBuilder then searches these changes.
 */
package talvatra;

import java.util.ArrayList;
import java.util.List;

import org.apache.subversion.javahl.types.ChangePath;
import org.jetbrains.annotations.NotNull;

/**
 * A log entry's changes at or below the location the log is read from. An add without a copy
 * source is given as REPLACED without a copy source: it creates a path that has no history.
 */
public final class LogEntryContext {
    private final long revision;
    private final List<PathChange> changes = new ArrayList<>();

    public LogEntryContext(@NotNull LogEntry entry, @NotNull RepositoryLocation from) {
        this.revision = entry.getRevision();

        for (ChangePath changePath : entry.getChangedPaths()) {
            RepositoryLocation location = new RepositoryLocation(from.rootUrl(), RepositoryPath.fromString(changePath.getPath()));
            // Only changes that from includes are kept, so an entry that touched other paths only
            // gives no changes.
            if (!from.includes(location)) {
                continue;
            }
            // The copy source is placed in the log's own repository root, with the source revision
            // javahl reports.
            PathLocation copyFrom = changePath.getCopySrcPath() == null ? null
                    : new PathLocation(new RepositoryLocation(from.rootUrl(), RepositoryPath.fromString(changePath.getCopySrcPath())), changePath.getCopySrcRevision());
            ChangeType type = switch (changePath.getAction()) {
                case add -> copyFrom == null ? ChangeType.REPLACED : ChangeType.ADDED;
                case delete -> ChangeType.DELETED;
                case replace -> ChangeType.REPLACED;
                case modify -> ChangeType.MODIFIED;
            };
            changes.add(new PathChange(type, location, from, copyFrom, revision));
        }
    }

    public long getRevision() {
        return revision;
    }

    @NotNull
    public List<PathChange> getChanges() {
        return changes;
    }
}
