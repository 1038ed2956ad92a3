/*
 * Maps an entry's path to its installed file; by Path.resolve, an absolute path comes back
 * unchanged.
 */
package talvatra;

import java.nio.file.Path;

public final class InstallationFiles {
    private InstallationFiles() {
    }

    /**
     * The installed file of a control file entry's path.
     */
    public static Path resolve(Path installationDirectory, String path) {
        return installationDirectory.resolve(path);
    }
}
