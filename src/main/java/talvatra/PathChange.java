/*
 * Holds one changed path of a log entry: its change type, its location, the location its paths are
 * measured from, an optional copy source and the revision. getPath and getCopySourcePath give
 * paths relative to from. getEntity and toString give the full repository path.
 */
package talvatra;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One changed location of a revision. Its paths are relative to the location the log is read
 * from.
 */
public final class PathChange {
    private final ChangeType type;
    private final RepositoryLocation location;
    /**
     * The base location. For location /trunk/a.txt and from /trunk, getPath gives /a.txt, and
     * equal paths give /.
     */
    private final RepositoryLocation from;
    private final PathLocation copyFrom;
    private final long revision;

    public PathChange(@NotNull ChangeType type, @NotNull RepositoryLocation location, @NotNull RepositoryLocation from, @Nullable PathLocation copyFrom, long revision) {
        this.type = type;
        this.location = location;
        this.from = from;
        this.copyFrom = copyFrom;
        this.revision = revision;
    }

    @NotNull
    public ChangeType getType() {
        return type;
    }

    @Nullable
    public PathLocation getCopyFrom() {
        return copyFrom;
    }

    @Nullable
    public RepositoryPath getCopySourcePath() {
        return copyFrom == null ? null : copyFrom.getRepository().pathRelativeTo(from);
    }

    public long getCopyRevision() {
        // -1 marks a change with no copy source.
        return copyFrom == null ? -1L : copyFrom.getRevision();
    }

    @NotNull
    public RepositoryPath getPath() {
        return location.pathRelativeTo(from);
    }

    @NotNull
    public RepositoryLocation getRepository() {
        return location;
    }

    @NotNull
    public RepositoryPath getEntity() {
        return location.path();
    }

    public long getRevision() {
        return revision;
    }

    @Override
    public String toString() {
        return type + " " + location.path() + (copyFrom == null ? "" : " from " + copyFrom.getRepository().path() + "@" + copyFrom.getRevision());
    }
}
