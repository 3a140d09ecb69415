package unnamed;

/**
 * Finds a class by its reference.
 */
public interface TypeIndex {

    /**
     * The class, or null when the index holds none of that name.
     */
    ClassInfo findClass(MethodName type);

    /**
     * The class of what the allocation makes; an array type ("[...") gives an IndexedClassInfo.
     */
    default ClassInfo find(Context node, Edge allocation) {
        MethodName type = allocation.getType();
        return type.key.toString().startsWith("[") ? new IndexedClassInfo(type) : findClass(type);
    }
}
