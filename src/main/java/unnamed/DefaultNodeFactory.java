/*
 * Builds value nodes from class lookups. createFor and createIndexedFor look up class info for a
 * context and edge in the archive context's class index, and return null when none is found.
 * createForValue picks a handle constant or a plain node by the archive's useHandles flag. Scope
 * and object requests go to a TypeResolver that the constructor builds from the same lookup and
 * type index, so it sees the same classes as this factory.
 */
package unnamed;

public final class DefaultNodeFactory implements NodeFactory {

    // === FIELDS

    private final TypeResolver delegate;
    private final ArchiveContext lookup;
    private final TypeIndex typeLoader;

    // === CONSTRUCTORS

    public DefaultNodeFactory(final ArchiveContext lookup, final TypeIndex typeLoader) {
        this.lookup = lookup;
        this.typeLoader = typeLoader;
        delegate = new TypeResolver(lookup, typeLoader);
    }

    // === METHODS

    @Override
    public final ValueNode createFor(final Context wrapped, final Edge edge) {
        final ClassInfo clazz = lookup.classIndex.find(wrapped, edge);
        if (clazz == null) {
            return null;
        }

        final Context resolved;
        // If the handler is an invocation and TypeRefs resolves a context from it, that context is
        // used. Otherwise the wrapped context is kept.
        if (wrapped.getNode() instanceof InvokeValue &&
                (resolved = TypeRefs.resolve(wrapped.getCaller(), wrapped.getNode())) != null) {
            return new ResolvedNode(resolved, clazz);
        } else {
            return new ResolvedNode(wrapped, clazz);
        }
    }

    @Override
    public final ValueNode createIndexedFor(final Context wrapped, final Edge edge, final int index) {
        // Any other ClassInfo subtype from the index makes this cast throw ClassCastException. A
        // null lookup passes the cast and yields a null node.
        final IndexedClassInfo clazz = (IndexedClassInfo) lookup.classIndex.find(wrapped, edge);

        return clazz == null ? null : new IndexedNode(wrapped, edge, clazz, index);
    }

    @Override
    public final <T> ValueNode createForValue(final MethodName name, final T value) {
        // Both branches resolve the class by name in the type index; only the handle branch keeps
        // the given value alongside the class.
        if (lookup.useHandles) {
            final ClassInfo clazz = typeLoader.findClass(name);
            return new MethodHandleConstant<>(value, clazz);
        } else {
            return new PlainNode(typeLoader.findClass(name));
        }
    }

    @Override
    public final ValueNode createForScope(
        final Context ctx,
        final ScopeRef scope,
        final MethodName name) {
        return delegate.createForScope(ctx, scope, name);
    }

    @Override
    public final ValueNode createForObject(final Object receiver, final MethodName name) {
        return delegate.createForObject(receiver, name);
    }
}
