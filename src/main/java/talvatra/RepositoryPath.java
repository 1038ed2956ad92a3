/*
 * Normalises repository paths to a leading slash with no trailing slash, then tests containment,
 * strips an ancestor prefix and appends relative paths. The root is always the shared ROOT
 * instance, since no other construction yields /, so the identity checks against ROOT hold.
 */
package talvatra;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A slash-separated path in a repository, "/" for its root and "/trunk/a.txt" below it. A path
 * below another, as relativize gives it, has the same form.
 */
public final class RepositoryPath {
    private static final RepositoryPath ROOT = new RepositoryPath("/");
    private final String path;

    private RepositoryPath(String path) {
        this.path = path;
    }

    @NotNull
    public static RepositoryPath fromString(@NotNull String path) {
        // Only outer slashes are removed: //trunk/a/ becomes /trunk/a, while inner double slashes
        // stay.
        String trimmed = path.replaceAll("^/+|/+$", "");
        return trimmed.isEmpty() ? ROOT : new RepositoryPath("/" + trimmed);
    }

    @NotNull
    public String getPath() {
        return path;
    }

    /**
     * True when the given path is this path or lies below it.
     */
    public boolean startsWith(@NotNull RepositoryPath other) {
        // The slash added to the prefix keeps /trunk from matching /trunk2.
        return this == ROOT || other.path.equals(path) || other.path.startsWith(path + "/");
    }

    /**
     * This path's part below the given one ("/" when they are equal), or null when this path is
     * not at or below it.
     */
    @Nullable
    public RepositoryPath relativize(@NotNull RepositoryPath ancestor) {
        // For ancestor /trunk, /trunk/a.txt keeps its text after the six characters of /trunk,
        // giving /a.txt; under ROOT the whole path is kept.
        return ancestor.startsWith(this) ? fromString(path.substring(ancestor == ROOT ? 0 : ancestor.path.length())) : null;
    }

    /**
     * Appends a relative path, as relativize gives it, to this path.
     */
    @NotNull
    public RepositoryPath resolve(@NotNull RepositoryPath relative) {
        // For example, /branches/b1 resolved with /a.txt gives /branches/b1/a.txt.
        return relative == ROOT ? this : this == ROOT ? relative : new RepositoryPath(path + relative.path);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RepositoryPath && ((RepositoryPath) o).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return path;
    }
}
