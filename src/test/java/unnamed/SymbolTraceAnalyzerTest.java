/*
 * Checks a tracer that builds a symbol graph from preprocessed C files (.i). For each vulnerable
 * function it finds a call chain from the application file and labels each step by the side it
 * comes from. It also writes the graph as a DOT file into the work directory.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lorlerix.via.api.vulnerability.mapping.VulnerableElement;

class SymbolTraceAnalyzerTest {

    @TempDir
    Path dir;

    @Test
    void tracesVulnerableFunctionBackToMainFile() throws Exception {
        // Line markers name the source file. The typedef parse_fn is one declaration that must not
        // become a graph node.
        Files.writeString(dir.resolve("main.i"), String.join("\n",
                "# 1 \"main.c\"",
                "# 1 \"<built-in>\"",
                "typedef int (*parse_fn)(const char *);",
                "int lib_parse(const char *s);",
                "static int helper(const char *s) {",
                "    return lib_parse(s);",
                "}",
                "int main(void) {",
                "    return helper(\"{x\");",
                "}"));
        // lib_other is reached only through a struct initializer, and current is a variable
        // declared on that same line.
        Files.writeString(dir.resolve("dep.i"), String.join("\n",
                "# 1 \"dep.c\"",
                "struct parser { int (*parse)(const char *); };",
                "int lib_parse(const char *s) { return s[0] == '}'; }",
                "int lib_other(void) { return 1; }",
                "#pragma GCC visibility push(default)",
                "struct parser other_parser = { .parse = lib_other }, *current;"));
        AnalysisContext context = new AnalysisContext();
        context.workDir = dir.toString();
        // Elements name a function either bare or as file:function.
        VulnerableElement parse = new VulnerableElement("dep.c:lib_parse", "1", null);
        VulnerableElement other = new VulnerableElement("lib_other", "1", null);
        // dep.c has no function named parse, only a struct field with that name.
        VulnerableElement unknown = new VulnerableElement("dep.c:parse", "1", null);
        String appPath = dir.resolve("main.c").toString();

        // The app is given as main.c while main.i is what the work directory holds, and dep.i is
        // passed as a dependency.
        Map<VulnerableElement, List<ClassEntry<String>>> traces = new SymbolTraceAnalyzer(context)
                .trace(appPath, Set.of(dir.resolve("dep.i").toString()), Arrays.asList(parse, other, unknown));

        List<ClassEntry<String>> trace = traces.get(parse);
        // The chain runs from main through the static helper into the dependency's lib_parse.
        assertEquals(Arrays.asList("main", "helper", "lib_parse"), trace.stream().map(c -> c.name).collect(Collectors.toList()));
        // The two steps in main.i are APPLICATION and the one in dep.i is EXTENSION.
        assertEquals(Arrays.asList("APPLICATION", "APPLICATION", "EXTENSION"), trace.stream().map(c -> c.value).collect(Collectors.toList()));
        // lib_other exists, but nothing in main.c reaches it, so its trace is empty rather than
        // null.
        assertEquals(List.of(), traces.get(other));
        // An element with no matching function gets no entry.
        assertNull(traces.get(unknown));
        String dot = Files.readString(dir.resolve("symbols-graph.dot"));
        for (String edge : Arrays.asList("main -> helper", "helper -> lib_parse", "other_parser -> lib_other")) {
            assertTrue(dot.contains(edge), edge);
        }
        // The variable current becomes a node, while the typedef does not.
        assertTrue(dot.contains("current") && !dot.contains("parse_fn"), dot);
    }

    @Test
    void failsWithoutPreprocessedFile() {
        AnalysisContext context = new AnalysisContext();
        context.workDir = dir.toString();
        SymbolTraceAnalyzer analyzer = new SymbolTraceAnalyzer(context);
        VulnerableElement element = new VulnerableElement("lib_parse", "1", null);

        // Without main.i in the work directory the element gets no trace.
        assertNull(analyzer.trace(dir.resolve("missing.c").toString(), Set.of(), List.of(element)).get(element));
    }
}
