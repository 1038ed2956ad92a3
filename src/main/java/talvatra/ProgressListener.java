/*
 * Callback for progress reports, given as a byte count and an expected total.
 */
package talvatra;

public interface ProgressListener {
    /**
     * @param total the expected byte count, or -1 when unknown
     */
    void onProgress(long bytes, long total);
}
