/*
 * Kind of a path change; LogEntryContext maps javahl actions onto the last four.
 */
package talvatra;

public enum ChangeType {
    NONE, ADDED, MODIFIED, DELETED, REPLACED
}
