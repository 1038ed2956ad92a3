package talvatra;

/**
 * An element an operation can be run on.
 */
public interface Node {
}
