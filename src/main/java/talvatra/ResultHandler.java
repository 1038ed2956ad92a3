/*
 * Callback that receives the outcome of a merge operation.
 */
package talvatra;

/**
 * Takes the result of a merge.
 */
public interface ResultHandler {
    void handle(MergeResult result);
}
