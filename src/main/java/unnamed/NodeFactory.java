package unnamed;

/**
 * Makes the node references of the objects a call graph holds.
 */
public interface NodeFactory {

    /**
     * The object made by the allocation in the node, or null when its type is unknown.
     */
    NodeRef2 createFor(Context node, Edge allocation);

    /**
     * The array made at the given dimension of the allocation in the node.
     */
    NodeRef2 createIndexedFor(Context node, Edge allocation, int index);

    /**
     * A constant value of the named type.
     */
    <T> NodeRef2 createForValue(MethodName type, T value);

    /**
     * An object of the named type made at the scope of the node.
     */
    NodeRef2 createForScope(Context node, ScopeRef scope, MethodName type);

    /**
     * An object of the named type that the analysis itself holds.
     */
    NodeRef2 createForObject(Object object, MethodName type);
}
