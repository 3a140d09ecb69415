package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.Set;
import java.util.jar.JarFile;

import lorlerix.analysis.utils.ViaLogger;
import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerability;

/**
 * The steps around a scope file: what goes into it, and closing the jars it opened.
 */
public final class ScopeFiles {

    private ScopeFiles() {
    }

    public static void prepare(String classpath, String appPath, String scopeName, Set<String> jars) {
        ViaLogger.getInstance().log(String.format("Scope %s of %s: %d classpath entries (%s)",
                scopeName, appPath, jars.size(), classpath));
    }

    /**
     * Adds a jar line for each classpath entry, once and in classpath order. Entries that are
     * no files, and the application itself, stay out.
     */
    public static void appendEntries(String appPath, Set<String> jars, StringBuilder builder,
                                     String[] cpEntries, Set<AnalysisLibVulnerability> noFilesVuln) {
        for (String entry : cpEntries) {
            File file = new File(entry);
            if (jars.remove(entry) && file.isFile()
                    && !FileKeys.keyOf(file).equals(FileKeys.keyOf(new File(appPath)))) {
                builder.append(LoaderRef.CLASS).append(",Java,jarFile,").append(entry).append("\r\n");
            }
        }
    }

    public static void release(ScopeLoader loader) throws IOException {
        for (JarFile jar : loader.getJars().keySet()) {
            jar.close();
        }
    }
}
