package unnamed;

import java.util.Map;
import java.util.jar.JarFile;

import lombok.Value;

/**
 * What a scope file lists: the open jars, each with its loader, and the class loader of the JDK's
 * classes with its loader (both null without a stdlib line).
 */
@Value
public class ScopeLoader {
    Map<JarFile, LoaderRef> jars;
    LoaderRef stdlibLoader;
    ClassLoader stdlib;
}
