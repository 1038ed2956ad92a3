/*
 * Builds merge info from javahl's Mergeinfo and unions two of them. For each source path it keeps
 * a list of distinct revision ranges in a TreeMap, so paths iterate in sorted order;
 * containsRevision then tests a revision against one path's ranges.
 */
package talvatra;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.subversion.javahl.types.Mergeinfo;
import org.apache.subversion.javahl.types.Revision;
import org.apache.subversion.javahl.types.RevisionRange;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The revision ranges merged into a path revision, per merge source path ("/branches/b1"). As in
 * Subversion, a range from..to covers the revisions from+1 to to.
 */
public final class MergeInfo {
    private final Map<String, List<RevisionRange>> ranges = new TreeMap<>();

    private MergeInfo() {
    }

    @NotNull
    public static MergeInfo fromMergeinfo(@NotNull Mergeinfo mergeinfo) {
        MergeInfo info = new MergeInfo();
        for (String path : mergeinfo.getPaths()) {
            info.addRanges(path, mergeinfo.getRevisions(path));
        }
        return info;
    }

    /**
     * The union of both, either of which may be null; null when both are.
     */
    @Nullable
    public static MergeInfo merge(@Nullable MergeInfo info1, @Nullable MergeInfo info2) {
        if (info1 == null || info2 == null) {
            // When one side is null, the other is returned as is, not copied; a fresh instance is
            // built only when both are present.
            return info1 == null ? info2 : info1;
        }
        MergeInfo merged = new MergeInfo();
        for (MergeInfo info : List.of(info1, info2)) {
            info.ranges.forEach(merged::addRanges);
        }
        return merged;
    }

    public static boolean containsRevision(long revision, @NotNull List<RevisionRange> ranges) {
        for (RevisionRange range : ranges) {
            // The casts require both ends to be numbered revisions. A range 10..15 contains
            // revisions 11 to 15 but not 10.
            if (((Revision.Number) range.getFromRevision()).getNumber() < revision && revision <= ((Revision.Number) range.getToRevision()).getNumber()) {
                return true;
            }
        }
        return false;
    }

    @NotNull
    public Set<String> getPaths() {
        // The view is read-only but still reflects the map's later contents.
        return Collections.unmodifiableSet(ranges.keySet());
    }

    @Nullable
    public List<RevisionRange> getRanges(String path) {
        // Null for a path that has no ranges.
        return ranges.get(path);
    }

    public int pathCount() {
        return ranges.size();
    }

    private void addRanges(String path, List<RevisionRange> pathRanges) {
        List<RevisionRange> list = ranges.computeIfAbsent(path, key -> new ArrayList<>());
        for (RevisionRange range : pathRanges) {
            // Duplicates are found by RevisionRange equality and dropped; overlapping but unequal
            // ranges are both kept.
            if (!list.contains(range)) {
                list.add(range);
            }
        }
    }

    @Override
    public String toString() {
        return ranges.toString();
    }
}
