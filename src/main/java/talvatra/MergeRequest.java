package talvatra;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Merge the changes of the target's path from the source's revision to the target's revision;
 * without a source, the target's own revision.
 */
public record MergeRequest(@NotNull PathRevision target, @Nullable PathRevision source) {
}
