/*
 * Base of the element matchers: subclasses implement matches, and matchesFile compares the spec
 * file and the element's file by their FileKeys keys, with a null spec file never matching.
 */
package unnamed;

import java.io.File;

import org.lorlerix.analysis.ar.nodes.ARType;

public abstract class MatcherBase {

    // === METHODS
    public abstract boolean matches(final MatchSpec spec, final ARType candidate);

    protected boolean matchesFile(ARType candidate, String file) {
        final File candidateFile = new File(candidate.getARFile().getFilepath());
        return file == null ? false : FileKeys.keyOf(new File(file)).equals(FileKeys.keyOf(candidateFile));
    }
}
