/*
 * Sorts path changes by their path alone, in the order RepositoryPathComparator defines; two
 * changes of one path compare equal.
 */
package talvatra;

import java.util.Comparator;

/**
 * Orders changes by their path.
 */
public final class ChangeComparator implements Comparator<PathChange> {
    @Override
    public int compare(PathChange change1, PathChange change2) {
        return RepositoryPathComparator.INSTANCE.compare(change1.getPath(), change2.getPath());
    }
}
