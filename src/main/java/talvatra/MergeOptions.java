package talvatra;

/**
 * How a merge runs: dryRun changes nothing, recordOnly records the merge info only.
 */
public record MergeOptions(boolean dryRun, boolean recordOnly) {
}
