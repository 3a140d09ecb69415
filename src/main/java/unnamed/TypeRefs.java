package unnamed;

/**
 * Finds the node an object belongs to.
 */
public final class TypeRefs {
    private TypeRefs() {
    }

    /**
     * An object made in the body of a reflective call belongs to the node that made the call
     * (null for none).
     */
    public static Context resolve(Context caller, Handler handler) {
        return caller;
    }
}
