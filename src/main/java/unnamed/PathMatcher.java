/*
 * Matches analyzed elements against a spec whose method name may be a "###"-separated path. The
 * first segment is the element's own name and each later segment is its next parent up. After the
 * file check, a method path must match either an ARMethod candidate or the candidate's ARClass
 * container. A spec without a method name matches only an ARFile.
 */
package unnamed;

import static org.apache.commons.lang.StringUtils.isBlank;
import static org.apache.commons.lang.StringUtils.isNotBlank;

import org.apache.commons.lang3.ArrayUtils;
import org.lorlerix.analysis.ar.nodes.ARClass;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARMethod;
import org.lorlerix.analysis.ar.nodes.ARType;

/**
 * Matches elements by a "###"-separated path of names, from the element up through its parents.
 */
public final class PathMatcher extends MatcherBase {

    // === METHODS

    @Override
    public final boolean matches(final MatchSpec spec, final ARType candidate) {
        final String method = spec.methodName;
        final String file = spec.fileName;

        if (matchesFile(candidate, file)) {
            if (isNotBlank(method) && candidate instanceof ARMethod &&
                    matchesPath(candidate, method)) {
                return true;
            }

            final ARType clazz = candidate.getARClass();
            if (isNotBlank(method) && clazz != null &&
                    matchesPath(clazz, method) && clazz instanceof ARClass) {
                return true;
            }

            if (candidate instanceof ARFile && isBlank(method)) {
                return true;
            }

            return false;

        } else {
            return false;
        }
    }

    private boolean matchesPath(ARType candidate, String method) {
        if (candidate == null) {
            return false;
        }
        if (!method.contains("###")) {
            return candidate.getName().equals(method);
        }

        // Recursion consumes one segment per parent. For "run###Worker" the candidate must be
        // named run and its parent Worker; if a parent is null before the path runs out, the
        // result is false.
        if (candidate.getName().equals(PathMatcher.headOfPath(method)) &&
                matchesPath(candidate.getParent(), tailOfPath(method))) {
            return true;
        } else {
            return false;
        }
    }

    private static String tailOfPath(String path) {
        return String.join(
                "###",
                ArrayUtils.remove(path.split("###"), 0));
    }

    private static String headOfPath(String path) {
        return path.split("###")[0];
    }
}
