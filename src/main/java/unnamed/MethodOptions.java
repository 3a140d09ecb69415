package unnamed;

/**
 * The options a body is built with; there are only the defaults.
 */
public final class MethodOptions {
    public static MethodOptions defaults() {
        return new MethodOptions();
    }
}
