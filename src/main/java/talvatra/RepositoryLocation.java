/*
 * Ties a path to a root URL, so containment and relative paths apply only within one repository,
 * whose root URLs are compared as exact strings.
 */
package talvatra;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A path in the repository whose root URL is given.
 */
public record RepositoryLocation(@NotNull String rootUrl, @NotNull RepositoryPath path) {
    /**
     * True when the location is this one or lies below it.
     */
    public boolean includes(@NotNull RepositoryLocation location) {
        // The argument's path must start with this path, so /trunk includes /trunk/a.txt but not
        // /trunk2.
        return rootUrl.equals(location.rootUrl) && path.startsWith(location.path);
    }

    /**
     * This location's path below the given one, or null when it is not at or below it.
     */
    @Nullable
    public RepositoryPath pathRelativeTo(@NotNull RepositoryLocation location) {
        return rootUrl.equals(location.rootUrl) ? path.relativize(location.path) : null;
    }
}
