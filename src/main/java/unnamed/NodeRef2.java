package unnamed;

/**
 * Another name for ValueNode, under which the node factory makes them.
 */
public interface NodeRef2 extends ValueNode {
}
