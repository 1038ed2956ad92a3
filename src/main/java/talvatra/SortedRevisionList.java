/*
 * Keeps revision entries ordered by ascending revision, inserting each new one at its sorted
 * position.
 */
package talvatra;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

class SortedRevisionList {
    private final List entries;

    public SortedRevisionList() {
        this.entries = new ArrayList();
    }

    public void addEntry(long revision, MergeInfo mergeInfo) {
        RevisionEntry entry = new RevisionEntry(revision, mergeInfo);

        // The comparator looks only at the revision, so entries with the same revision compare
        // equal whatever their merge info.
        CollectionUtils.insertSorted(this.entries, entry, new Comparator<RevisionEntry>() {
            @Override
            public int compare(RevisionEntry e1, RevisionEntry e2) {
                return Comparisons.compare(e1.getRevision(), e2.getRevision());
            }
        }, true);
    }
}
