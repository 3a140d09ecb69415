package unnamed;

/**
 * Finds a class by its reference.
 */
public interface TypeIndex {

    /**
     * The class, or null when the index holds none of that name.
     */
    ClassInfo findClass(MethodName type);
}
