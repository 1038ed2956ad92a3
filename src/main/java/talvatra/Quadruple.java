/*
 * Holds four values of independent types in public final fields; it does not override equals or
 * hashCode, so instances compare by identity.
 */
package talvatra;

public final class Quadruple<A, B, C, D> {
    public final A first;
    public final B second;
    public final C third;
    public final D fourth;

    public Quadruple(A first, B second, C third, D fourth) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }
}
