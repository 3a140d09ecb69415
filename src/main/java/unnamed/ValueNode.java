package unnamed;

/**
 * A value the analysis knows an argument to hold; the node factory makes them.
 */
public interface ValueNode {
}
