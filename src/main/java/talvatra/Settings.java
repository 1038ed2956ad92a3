/*
 * Supplies the preference key that RevisionGraphLoader reads as its log limit.
 */
package talvatra;

public final class Settings {
    private Settings() {
    }

    /**
     * The preference that bounds how many log entries a revision graph reads; 0 reads them all.
     */
    public static String getLogLimitName() {
        return "revisionGraph.logLimit";
    }
}
