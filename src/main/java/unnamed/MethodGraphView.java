package unnamed;

/**
 * What a node builder shows of a method body.
 */
public interface MethodGraphView {
}
