/*
 * Runtime checks for states the program itself must keep, failing with unchecked exceptions.
 */
package talvatra;

/**
 * Checks that throw IllegalStateException when they fail.
 */
public final class Assertions {
    private Assertions() {
    }

    public static void isTrue(boolean condition) {
        if (!condition) {
            throw new IllegalStateException("Assertion failed");
        }
    }

    public static <T> T notNull(T value) {
        if (value == null) {
            throw new IllegalStateException("Unexpected null value");
        }
        // Returning the value lets a caller check and use it in one expression.
        return value;
    }
}
