/*
 * Package-private pairing of a revision number with its merge info.
 */
package talvatra;

/**
 * A revision with its merge info.
 */
record RevisionEntry(long revision, MergeInfo mergeInfo) {
    long getRevision() {
        return revision;
    }
}
