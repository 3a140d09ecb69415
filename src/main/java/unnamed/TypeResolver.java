package unnamed;

/**
 * Makes the node references of objects known only by their type; null for a type the index
 * does not hold.
 */
public class TypeResolver {
    private final TypeIndex types;

    /**
     * The archive's own classes play no part for objects known only by type.
     */
    public TypeResolver(ArchiveContext lookup, TypeIndex types) {
        this.types = types;
    }

    public ValueNode createForScope(Context node, ScopeRef scope, MethodName type) {
        ClassInfo clazz = types.findClass(type);
        return clazz == null ? null : new ResolvedNode(node, clazz);
    }

    public ValueNode createForObject(Object object, MethodName type) {
        ClassInfo clazz = types.findClass(type);
        return clazz == null ? null : new PlainNode(clazz);
    }
}
