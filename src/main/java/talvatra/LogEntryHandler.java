/*
 * Callback interface that receives log entries one at a time.
 */
package talvatra;

public interface LogEntryHandler {
    void handleLogEntry(LogEntry entry);
}
