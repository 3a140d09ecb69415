package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.jar.JarFile;

/**
 * Reads a scope file, in lines "Loader,Language,kind,value", and opens the jars it lists.
 */
public final class JarLoader {

    private JarLoader() {
    }

    /**
     * A "stdlib" line takes the JDK's classes through the given class loader. A "jarFile" line
     * whose value is no file (such as "primordial.jar.model") is passed over.
     */
    public static ScopeLoader load(String scopeFile, ClassLoader classLoader) throws IOException {
        Map<JarFile, LoaderRef> jars = new LinkedHashMap<>();
        LoaderRef stdlibLoader = null;
        for (String line : Files.readAllLines(Paths.get(scopeFile))) {
            String[] fields = line.split(",", 4);
            if (fields.length < 4) {
                continue;
            }
            if ("stdlib".equals(fields[2])) {
                stdlibLoader = new LoaderRef(fields[0]);
            } else if ("jarFile".equals(fields[2]) && new File(fields[3]).isFile()) {
                jars.put(new JarFile(fields[3]), new LoaderRef(fields[0]));
            }
        }
        return new ScopeLoader(jars, stdlibLoader, stdlibLoader == null ? null : classLoader);
    }
}
