package unnamed;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.SneakyThrows;

/**
 * The classes of a scope's jars, read while the jars were open, and the JDK's classes, read
 * when asked for through the class loader of the scope's stdlib line (null without one).
 */
@AllArgsConstructor
public class LoadedScope implements TypeIndex {
    private final Map<NameRef, ClassInfo> classes;
    private final LoaderRef stdlibLoader;
    private final ClassLoader stdlib;

    @Override
    @SneakyThrows
    public ClassInfo findClass(MethodName type) {
        ClassInfo found = classes.get(type.key);
        if (found != null || stdlib == null) {
            return found;
        }
        // Only the JDK's own classes (jrt:) count, not the rest of what the class loader sees.
        URL url = stdlib.getResource(type.key + ".class");
        if (url == null || !"jrt".equals(url.getProtocol())) {
            return null;
        }
        try (InputStream in = url.openStream()) {
            return ClassInfo.read(stdlibLoader, in);
        }
    }
}
