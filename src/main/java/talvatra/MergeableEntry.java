/*
 * A node that names the target revision to merge and, optionally, the revision its changes start
 * from.
 */
package talvatra;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A path revision that can be merged: the changes that lead from its source to its target.
 */
public interface MergeableEntry extends Node {
    @NotNull
    PathRevision getTarget();

    @Nullable
    PathRevision getSource();
}
