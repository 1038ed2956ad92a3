/*
 * DEFAULT waits ten seconds to connect and thirty seconds for each read.
 */
package talvatra;

/**
 * How long a download waits to connect and for each read.
 */
public record TimeoutPolicy(int connectMillis, int readMillis) {
    public static final TimeoutPolicy DEFAULT = new TimeoutPolicy(10_000, 30_000);
}
