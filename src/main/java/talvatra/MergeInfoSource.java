/*
 * Looks up the merge info of a path revision; null when none is known.
 */
package talvatra;

import org.jetbrains.annotations.Nullable;

public interface MergeInfoSource {
    @Nullable
    MergeInfo getMergeInfo(PathRevision path);
}
