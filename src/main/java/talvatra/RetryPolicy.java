/*
 * DEFAULT tries a download three times, one second apart.
 */
package talvatra;

/**
 * How often a download is tried, and how long to wait between tries.
 */
public record RetryPolicy(int attempts, long delayMillis) {
    public static final RetryPolicy DEFAULT = new RetryPolicy(3, 1000);
}
