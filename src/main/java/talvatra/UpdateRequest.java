/*
 * Holds a scheduled update check: a URL, an epoch-millisecond fetch time and a bound in seconds
 * for a random extra delay; the get methods mirror the accessors.
 */
package talvatra;

import java.net.URL;

/**
 * An update check to schedule: the check URL, the earliest fetch time in epoch milliseconds, and
 * up to how many seconds are added to it at random.
 */
public record UpdateRequest(URL url, long delay, int maxDelaySeconds) {
    public URL getUrl() {
        return url;
    }

    public long getDelay() {
        return delay;
    }

    public int getMaxDelaySeconds() {
        return maxDelaySeconds;
    }
}
