/*
 * Checks that vulnerable element names are resolved against jars on a given classpath and against
 * JDK classes, and that failures are recorded per vulnerability. Names are classes or class:method
 * pairs. The jars are compiled at run time from small sources, so the classes are real bytecode.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lorlerix.agent.via.api.VulnerabilityAnalysisResult.Status;

import lorlerix.analysis.utils.AnalysisMetadata;
import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerability;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import lorlerix.via.api.vulnerability.mapping.VulnerableElement;

class PrimordialScopeAnalyzerTest {

    @TempDir
    Path dir;

    /**
     * Compiles one source into name/classes and packs the class files into name.jar. This needs a
     * JDK, since getSystemJavaCompiler returns null on a runtime without a compiler.
     */
    private String jar(String name, String className, String source) throws Exception {
        Path src = dir.resolve(name + "/" + className + ".java");
        Path classes = dir.resolve(name + "/classes");
        Files.createDirectories(classes);
        Files.writeString(src, source);
        ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.toString(), src.toString());
        Path jar = dir.resolve(name + ".jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar));
             Stream<Path> files = Files.walk(classes)) {
            for (Path file : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                // Jar entry names must use /, so the platform separator is replaced. Relativizing
                // keeps the package folders, e.g. a/b/C.class.
                out.putNextEntry(new JarEntry(classes.relativize(file).toString().replace(File.separatorChar, '/')));
                out.write(Files.readAllBytes(file));
            }
        }
        return jar.toString();
    }

    private static AnalysisLibVulnerability lib(String vulnerability, String... elements) {
        // Builds one library vulnerability whose elements all carry the hash key "sha1", the key
        // used in the map below.
        return new AnalysisLibVulnerability(vulnerability, "sha1", "lib", Arrays.stream(elements)
                .map(element -> new VulnerableElement(element, "sha1", List.of())).collect(Collectors.toList()));
    }

    @Test
    void resolvesElementsAgainstTheClasspathJars() throws Exception {
        // Two jars joined by the platform path separator. The nested class compiles to
        // Outer$Inner.class.
        String classpath = jar("one", "C", "package a.b; public class C { public void m() {} }")
                + File.pathSeparator + jar("two", "Outer", "package a.b; public class Outer { public static class Inner {} }");
        // Mixes a class, a class:method pair that exists and one that does not, a nested class in
        // dot form, a missing class, a JDK class and a class only on the test's own classpath.
        AnalysisLibVulnerability partly = lib("CVE-1", "a.b.C", "a.b.C:m", "a.b.C:other", "a.b.Outer.Inner",
                "x.y.Missing", "java.lang.String", "org.junit.jupiter.api.Test");
        AnalysisLibVulnerability whole = lib("CVE-2", "a.b.C:m");
        AnalysisVulnerabilityElements vulnerabilities = new AnalysisVulnerabilityElements();
        vulnerabilities.getSha1ToElements().put("sha1", List.of(partly, whole));
        Map<String, Map<String, Status>> statusMap = new HashMap<>();

        // The analyzer fills statusMap in place.
        PrimordialScopeAnalyzer analyzer = new PrimordialScopeAnalyzer("scope", dir.toString(), statusMap,
                new DotNetTypeMapLoader(new AnalysisMetadata()), classpath);
        analyzer.analyze(dir.resolve("app").toString(), vulnerabilities);

        // Only the JDK's classes come through the class loader, not the rest of the tool's classpath.
        assertEquals(List.of("x.y.Missing", "org.junit.jupiter.api.Test"), analyzer.failuresByVuln.get(partly).stream()
                .map(VulnerableElement::getElement).collect(Collectors.toList()));
        // Only CVE-1 gets a status, because it has unresolved elements; CVE-2, found in full, gets
        // none.
        assertEquals(Map.of("sha1", Map.of("CVE-1", Status.ELEMENT_NOT_FOUND)), statusMap);
        // a.b.C:other, whose method does not exist, falls back to its class a.b.C, and the nested
        // class maps to its own name. a.b.C, a.b.C:m and java.lang.String are not in the map.
        assertEquals(Map.of("a.b.C:other", "a.b.C", "a.b.Outer.Inner", "a.b.Outer.Inner"), partly.getResolvedElements());
        // Its single element is found as written, so nothing is recorded.
        assertEquals(Map.of(), whole.getResolvedElements());
    }
}
