package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerability;

/**
 * Static helpers around files and the analysis state kept per file.
 */
public final class FileKeys {

    private FileKeys() {
    }

    /**
     * A key under which two spellings of the same file compare equal.
     */
    public static Path keyOf(File file) {
        try {
            return file.getCanonicalFile().toPath();
        } catch (IOException e) {
            return file.getAbsoluteFile().toPath().normalize();
        }
    }

    /**
     * Reads every class of the scope's jars, so that the index needs no open jar afterwards.
     * Where two jars hold a class, the first one listed gives it.
     */
    public static LoadedScope loadScope(ScopeLoader loader) throws IOException {
        Map<NameRef, ClassInfo> classes = new HashMap<>();
        for (Map.Entry<JarFile, LoaderRef> jar : loader.getJars().entrySet()) {
            for (JarEntry entry : Collections.list(jar.getKey().entries())) {
                if (entry.getName().endsWith(".class")) {
                    try (InputStream in = jar.getKey().getInputStream(entry)) {
                        ClassInfo info = ClassInfo.read(jar.getValue(), in);
                        classes.putIfAbsent(info.getName().key, info);
                    }
                }
            }
        }
        return new LoadedScope(classes, loader.getStdlibLoader(), loader.getStdlib());
    }

    /**
     * Keeps each resolved element, with the name it resolved to, on its vulnerability.
     */
    public static void recordResolved(AnalysisLibVulnerability lib, Set<AnalysisResult<String, String>> resolved) {
        resolved.forEach(element -> lib.getResolvedElements().put(element.first, element.second));
    }

    public static void ensureDirectory(String dir) throws IOException {
        Files.createDirectories(Paths.get(dir));
    }
}
