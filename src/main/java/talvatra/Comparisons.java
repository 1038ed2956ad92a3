/*
 * Orders two longs by Long.compare: negative, zero or positive.
 */
package talvatra;

public final class Comparisons {
    private Comparisons() {
    }

    public static int compare(long value1, long value2) {
        return Long.compare(value1, value2);
    }
}
