/*
 * Sorts repository paths by String.compareTo on their text, so /trunk-x comes before /trunk/a
 * because a hyphen precedes a slash.
 */
package talvatra;

import java.util.Comparator;

/**
 * Orders repository paths by their text. Single shared instance.
 */
public final class RepositoryPathComparator implements Comparator<RepositoryPath> {
    public static final RepositoryPathComparator INSTANCE = new RepositoryPathComparator();

    private RepositoryPathComparator() {
    }

    @Override
    public int compare(RepositoryPath path1, RepositoryPath path2) {
        return path1.getPath().compareTo(path2.getPath());
    }
}
