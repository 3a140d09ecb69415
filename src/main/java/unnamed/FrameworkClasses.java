package unnamed;

import java.util.Collection;

/**
 * The sha1s of the dependencies that are frameworks.
 */
public class FrameworkClasses {
    public final Collection<String> frameworks;

    public FrameworkClasses(Collection<String> frameworks) {
        this.frameworks = frameworks;
    }
}
