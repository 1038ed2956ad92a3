/*
 * Checked exception that signals cancelled work, as FetchTask.download throws it.
 */
package talvatra;

public class CancelledException extends Exception {
    public CancelledException() {
        super("Cancelled.");
    }
}
