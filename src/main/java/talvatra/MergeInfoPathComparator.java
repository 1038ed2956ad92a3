/*
 * Orders the merge paths of one MergeInfo by the highest to-revision among each path's ranges, so
 * Collections.max picks the path merged up to the latest revision.
 */
package talvatra;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.subversion.javahl.types.Revision;
import org.apache.subversion.javahl.types.RevisionRange;

/**
 * Compares paths from a {@link MergeInfo} by maximum revisions.
 */
class MergeInfoPathComparator implements Comparator {
    private final MergeInfo mergeInfo;

    public static long maxToRevision(List ranges) {
        long revision = -1L;

        RevisionRange range;

        // The update clause runs after each body and folds every range's to-revision into the
        // maximum; an empty list leaves -1. Example: to-revisions 5, 12 and 9 give 12.
        for (Iterator iterator = ranges.iterator(); iterator.hasNext(); revision = Math.max(revision, ((Revision.Number) range.getToRevision()).getNumber())) {
            range = (RevisionRange) iterator.next();
        }

        return revision;
    }

    public MergeInfoPathComparator(MergeInfo mergeInfo) {
        this.mergeInfo = mergeInfo;
    }

    public int compareByRevision(String path1, String path2) {
        List ranges1 = this.mergeInfo.getRanges(path1);
        List ranges2 = this.mergeInfo.getRanges(path2);
        long revision1 = maxToRevision(ranges1);
        long revision2 = maxToRevision(ranges2);
        return Comparisons.compare(revision1, revision2);
    }

    @Override
    public int compare(Object o1, Object o2) {
        return this.compareByRevision((String) o1, (String) o2);
    }
}
