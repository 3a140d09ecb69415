package unnamed;

import org.lorlerix.analysis.ar.nodes.ARType;

/**
 * Matches when the name of the element's file ends with the given file name.
 */
public final class FileNameMatcher extends ArtifactMatcher {

    // === METHODS

    @Override
    protected final boolean matchesFile(final ARType type, final String file) {
        // This is a plain suffix test, so a spec file "lib.c" also matches a file named "mylib.c".
        return type.getARFile().getName().endsWith(file);
    }
}
