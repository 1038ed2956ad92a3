/*
 * Pairs a repository location with a revision; the get methods return the same values as the
 * record accessors.
 */
package talvatra;

import org.jetbrains.annotations.NotNull;

/**
 * A repository location at one revision.
 */
public record PathLocation(@NotNull RepositoryLocation location, long revision) {
    @NotNull
    public RepositoryLocation getRepository() {
        return location;
    }

    public long getRevision() {
        return revision;
    }
}
