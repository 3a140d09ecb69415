/*
 * Decides whether an analyzed element matches a spec of file, class and method names. The file
 * test from matchesFile runs first, and subclasses may override it. After that, a method spec
 * needs an ARMethod of that name, whose parent has the class name if one is given. A class-only
 * spec needs the element's ARClass container to have that name. A spec with neither name needs the
 * element itself to be an ARFile.
 */
package unnamed;

import static org.apache.commons.lang.StringUtils.isBlank;
import static org.apache.commons.lang.StringUtils.isNotBlank;

import org.lorlerix.analysis.ar.nodes.ARClass;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARMethod;
import org.lorlerix.analysis.ar.nodes.ARType;

public class ArtifactMatcher extends MatcherBase {

    // === METHODS

    @Override
    public final boolean matches(final MatchSpec spec, final ARType candidate) {
        boolean result = false;
        final String method = spec.methodName;
        final String clazz = spec.className;
        final String file = spec.fileName;

        if (matchesFile(candidate, file)) {
            // A method name matches only when the candidate itself is that ARMethod. With a class
            // given, its direct parent must carry that name, so spec Foo/bar matches bar only
            // inside Foo. A method spec that fails here falls to the else branch, where every test
            // requires a blank method, so the result is false.
            if (isNotBlank(method) && candidate.getName().equals(method)
                    && candidate instanceof ARMethod) {
                if (isNotBlank(clazz) && candidate.getParent().getName().equals(clazz)) {
                    // equals analyzed method
                    result = true;
                } else if (isBlank(clazz)) { // no class given, e.g. a global function
                    result = true;
                }
            } else {
                final ARType container = candidate.getARClass();
                if (isBlank(method) && isNotBlank(clazz)
                        && container != null && container.getName().equals(clazz)
                        && container instanceof ARClass) {
                    // equals analyzed class
                    result = true;
                } else if (candidate instanceof ARFile && isBlank(method) && isBlank(clazz)) {
                    // equals analyzed file
                    result = true;
                }
            }
        }

        return result;
    }
}
