/*
 * Returns a new list of the paths in Path.compareTo order, which depends on the file system.
 */
package talvatra;

import java.nio.file.Path;
import java.util.List;

public final class FileListUtils {
    private FileListUtils() {
    }

    public static List<Path> sorted(List<Path> files) {
        return CollectionUtils.sorted(files, Path::compareTo);
    }
}
