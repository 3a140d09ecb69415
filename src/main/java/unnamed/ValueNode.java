package unnamed;

/**
 * A value the analysis knows an argument to hold.
 */
public interface ValueNode {
}
