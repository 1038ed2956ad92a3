/*
 * Maps a repository location back through the copies recorded in one log entry, giving the copy
 * source path and the revision it was copied from.
 */
package talvatra;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Finds where a location came from in one revision's changes.
 */
public final class ChangeBuilder {
    private final LogEntryContext context;

    public ChangeBuilder(@NotNull LogEntryContext context) {
        this.context = context;
    }

    /**
     * The copy source of the location, or of its nearest copied ancestor with the rest of the path
     * appended, at the copy revision; null when no copy of this revision holds the location.
     */
    @Nullable
    public PathLocation findLocation(@NotNull RepositoryLocation location) {
        // Keeps the deepest copy that contains the location: a change replaces the pick when the
        // pick's location includes it, so for /trunk/a/b a copy of /trunk/a beats one of /trunk.
        PathChange nearest = null;
        for (PathChange change : context.getChanges()) {
            if (change.getCopyFrom() != null && change.getRepository().includes(location)
                    && (nearest == null || nearest.getRepository().includes(change.getRepository()))) {
                nearest = change;
            }
        }
        if (nearest == null) {
            return null;
        }
        RepositoryLocation source = nearest.getCopyFrom().getRepository();
        // RepositoryPath.relativize computes the remainder from the two paths, and the next line
        // resolves that remainder under the copy source path.
        RepositoryPath below = location.path().relativize(nearest.getRepository().path());
        return new PathLocation(new RepositoryLocation(source.rootUrl(), source.path().resolve(below)), nearest.getCopyRevision());
    }
}
