package unnamed;

/**
 * Makes the node references of the objects a call graph holds.
 */
public interface NodeFactory {

    /**
     * The object made by the allocation in the node, or null when its type is unknown.
     */
    ValueNode createFor(Context node, Edge allocation);

    /**
     * The array made at the given dimension of the allocation in the node.
     */
    ValueNode createIndexedFor(Context node, Edge allocation, int index);

    /**
     * A constant value of the named type.
     */
    <T> ValueNode createForValue(MethodName type, T value);

    /**
     * An object of the named type made at the scope of the node.
     */
    ValueNode createForScope(Context node, ScopeRef scope, MethodName type);

    /**
     * An object of the named type that the analysis itself holds.
     */
    ValueNode createForObject(Object object, MethodName type);
}
