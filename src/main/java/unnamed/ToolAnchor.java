package unnamed;

/**
 * A class of this library, whose class loader gives the scope the JDK's classes.
 */
public final class ToolAnchor {

    private ToolAnchor() {
    }
}
