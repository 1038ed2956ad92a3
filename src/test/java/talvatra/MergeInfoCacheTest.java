/*
 * Checks that merge info one cache writes to its file is read back by a second cache on the same
 * file, including an entry stored as null.
 */
package talvatra;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;

import org.apache.subversion.javahl.types.Mergeinfo;
import org.apache.subversion.javahl.types.Revision;
import org.apache.subversion.javahl.types.RevisionRange;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MergeInfoCacheTest {
    @TempDir
    Path dir;

    @Test
    void readsBackWhatItWroteToItsFile() {
        Mergeinfo mergeinfo = new Mergeinfo();
        mergeinfo.addRevisionRange("/branches/b1", new RevisionRange(Revision.getInstance(3), Revision.getInstance(5), true));
        // The false flag makes 7-8 non-inheritable, and the test reads that back next to the
        // inheritable 3-5.
        mergeinfo.addRevisionRange("/branches/b1", new RevisionRange(Revision.getInstance(7), Revision.getInstance(8), false));
        mergeinfo.addRevisionRange("/branches/b2", new RevisionRange(Revision.getInstance(9), Revision.getInstance(10), true));
        PathRevision merged = new PathRevision(RepositoryPath.fromString("/trunk"), 11);
        PathRevision none = new PathRevision(RepositoryPath.fromString("/trunk"), 4);
        PathRevision absent = new PathRevision(RepositoryPath.fromString("/trunk"), 2);

        MergeInfoCache cache = new MergeInfoCache(dir.resolve("mergeinfo"));
        cache.putMergeInfo(merged, MergeInfo.fromMergeinfo(mergeinfo));
        cache.putMergeInfo(none, null);

        MergeInfoCache read = new MergeInfoCache(dir.resolve("mergeinfo"));
        MergeInfo info = read.getMergeInfo(merged);
        assertEquals(List.of("/branches/b1", "/branches/b2"), List.copyOf(info.getPaths()));
        List<RevisionRange> ranges = info.getRanges("/branches/b1");
        assertEquals(List.of("3-5", "7-8"), ranges.stream().map(range -> range.getFromRevision() + "-" + range.getToRevision()).toList());
        assertEquals(List.of(true, false), ranges.stream().map(RevisionRange::isInheritable).toList());
        // A range includes its end but not its start: 3-5 covers revisions 4 and 5, so 5 and 8 are
        // found while 3 and 7 are not.
        assertTrue(MergeInfo.containsRevision(5, ranges) && MergeInfo.containsRevision(8, ranges));
        assertFalse(MergeInfo.containsRevision(3, ranges) || MergeInfo.containsRevision(7, ranges));
        // trunk@4 was stored with null merge info and is reported as such. trunk@2 was never
        // stored, so it is not reported and getMergeInfo gives null for it.
        assertTrue(read.hasNullMergeInfo(none));
        assertFalse(read.hasNullMergeInfo(absent));
        assertNull(read.getMergeInfo(absent));
    }
}
