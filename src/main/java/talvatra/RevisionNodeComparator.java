/*
 * Singleton comparator ordering revision nodes by ascending revision, with
 * RepositoryPathComparator breaking ties on the path.
 */
package talvatra;

import java.util.Comparator;

class RevisionNodeComparator implements Comparator {
    public static final RevisionNodeComparator INSTANCE = new RevisionNodeComparator();

    private RevisionNodeComparator() {
    }

    public int compareNodes(RevisionNode entry1, RevisionNode entry2) {
        PathRevision l1 = entry1.getLocation();
        PathRevision l2 = entry2.getLocation();
        int result = Comparisons.compare(l1.getRevision(), l2.getRevision());

        // Only nodes at equal revisions are ordered by path; a revision difference decides alone.
        return result != 0 ? result : RepositoryPathComparator.INSTANCE.compare(l1.getPath(), l2.getPath());
    }

    @Override
    public int compare(Object o1, Object o2) {
        return this.compareNodes((RevisionNode)o1, (RevisionNode)o2);
    }
}
