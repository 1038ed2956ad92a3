/*
 * Sorts path revisions by the text order of their paths and compares revisions only when the paths
 * are equal; the private constructor leaves INSTANCE as the only instance.
 */
package talvatra;

import java.util.Comparator;

/**
 * Orders path revisions by path, then by revision. Single shared instance.
 */
public final class PathRevisionComparator implements Comparator<PathRevision> {
    public static final PathRevisionComparator INSTANCE = new PathRevisionComparator();

    private PathRevisionComparator() {
    }

    @Override
    public int compare(PathRevision revision1, PathRevision revision2) {
        int result = RepositoryPathComparator.INSTANCE.compare(revision1.getPath(), revision2.getPath());
        return result != 0 ? result : Comparisons.compare(revision1.getRevision(), revision2.getRevision());
    }
}
