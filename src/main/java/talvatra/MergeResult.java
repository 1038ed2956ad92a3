package talvatra;

import java.util.List;

import org.apache.subversion.javahl.ClientException;
import org.jetbrains.annotations.Nullable;

/**
 * The requests merged, in order, and the error that stopped the others, if any.
 */
public record MergeResult(List<MergeRequest> merged, @Nullable ClientException error) {
}
