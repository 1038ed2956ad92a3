/*
 * Record for one build file; getPath and getChecksum duplicate the record accessors, and
 * getRepoFileName returns the checksum itself, null when there is none.
 */
package talvatra;

import org.jetbrains.annotations.Nullable;

/**
 * A file of a build: its path in the installation and the SHA-256 checksum of its content, which
 * also names its repo file; an entry without checksum has no repo file.
 */
public record ControlFileEntry(String path, @Nullable String checksum) {
    public String getPath() {
        return path;
    }

    @Nullable
    public String getChecksum() {
        return checksum;
    }

    @Nullable
    public String getRepoFileName() {
        return checksum;
    }
}
