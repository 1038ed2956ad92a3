/*
 * Pairs a repository path with a revision; toString gives the path, an at sign and the revision,
 * such as /trunk@11.
 */
package talvatra;

import org.jetbrains.annotations.NotNull;

/**
 * A repository path at one revision.
 */
public record PathRevision(@NotNull RepositoryPath path, long revision) {
    @NotNull
    public RepositoryPath getPath() {
        return path;
    }

    public long getRevision() {
        return revision;
    }

    @Override
    public String toString() {
        return path + "@" + revision;
    }
}
