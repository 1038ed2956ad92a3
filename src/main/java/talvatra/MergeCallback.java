package talvatra;

import java.util.List;

/**
 * Called once a merge is done; what it returns is run then.
 */
public interface MergeCallback {
    /**
     * @param operation the factory that merged
     * @param items     the requests it was given
     * @param previous  how many of them were merged before this run
     * @param current   how many of them are merged now
     * @param result    the merge's result
     */
    Runnable merged(OperationFactory operation, List<MergeRequest> items, int previous, int current, MergeResult result);
}
