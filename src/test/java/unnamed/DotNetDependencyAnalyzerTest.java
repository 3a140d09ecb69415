/*
 * Tests DotNetDependencyAnalyzer.prioritize end to end against a local vulnerability server, with
 * toolsRoot pointing at stubs. Assemblies are described as text files of type, method and uses
 * lines. Each dependency is keyed by a sha1 and mapped to its own module path. The tests check
 * traced chains and per-vulnerability statuses, EUA190 errors for a missing or unmanaged
 * application, and which dependencies are analysed. They also check how a deduped dependency's
 * copy shares its twin's children while the caller's trees stay untouched.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.example.LocalVulnerabilityServer;
import org.lorlerix.agent.hash.HashCalculator;
import org.lorlerix.agent.via.api.VulnerabilityAnalysisResult;
import org.lorlerix.agent.via.api.VulnerabilityAnalysisResult.Status;

import lorlerix.analysis.server.ServerSender;
import lorlerix.analysis.utils.MessageCode;
import lorlerix.analysis.utils.ViaLogger;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;

class DotNetDependencyAnalyzerTest {
    /**
     * The sample application, used where a test is not about tracing.
     */
    private static final String APP = "stubs/example/App.dll";
    /**
     * Answers from a fixed JSON file and is shared by tests that need no data of their own.
     */
    private static final LocalVulnerabilityServer SERVER = new LocalVulnerabilityServer(Path.of("stubs/example/vulnerabilities.json"));

    /**
     * A fresh temporary folder for each test; the analyzer's work folder lives inside it.
     */
    @TempDir
    Path dir;

    /**
     * Builds a new analyzer on each call, so per-run state such as badElements and
     * copiedDependencies starts from scratch.
     */
    private DotNetDependencyAnalyzer analyzer() {
        AnalysisContext context = new AnalysisContext();
        context.workDir = dir.resolve("work").toString();
        context.toolsRoot = "stubs";
        return new DotNetDependencyAnalyzer(context);
    }

    /**
     * The only module is the file itself, keyed by its file name, with the absolute path as the
     * value.
     */
    private static DependencyInfo dependency(String sha1, String systemPath) {
        DependencyInfo dependency = new DependencyInfo();
        dependency.setSha1(sha1);
        dependency.setSystemPath(systemPath);
        dependency.setDependencyModulesToPaths(Map.of(new File(systemPath).getName(), new File(systemPath).getAbsolutePath()));
        return dependency;
    }

    /**
     * LibA and LibB from the stubs, each keyed by the real sha1 of its file.
     */
    private static List<DependencyInfo> libraries() throws Exception {
        List<DependencyInfo> libraries = new ArrayList<>();
        for (String name : List.of("LibA", "LibB")) {
            File dll = new File("stubs/example/libs/" + name + ".dll");
            libraries.add(dependency(new HashCalculator().calculateSHA1(dll), dll.getPath()));
        }
        return libraries;
    }

    /**
     * Writes an assembly description at name under the temporary folder, creating parent folders
     * such as libs.
     */
    private Path describe(String name, String... lines) throws Exception {
        Path file = dir.resolve(name);
        Files.createDirectories(file.getParent());
        return Files.write(file, List.of(lines));
    }

    @Test
    void tracesTheElementsThatTheApplicationReaches() throws Exception {
        // An application chain of three types before Json, which uses Text: the trace starts in the application.
        Path app = describe("Shop.dll", "type Shop.Main", "method Main", "uses Shop.Controller", "type Shop.Controller", "method Handle",
                "uses Shop.OrderService", "type Shop.OrderService", "method Place", "uses Json.Reader");
        // Json.Tokenizer uses Text.Codec, which links the two libraries into one chain.
        Path json = describe("libs/Json.dll", "type Json.Reader", "method Read", "uses Json.Tokenizer", "type Json.Tokenizer", "method Next",
                "uses Text.Codec", "type Json.Writer", "method Write");
        // Only get_Encoding matches the element Text.Codec:Encoding of CVE-2 below, so the trace
        // reaches it as a property getter.
        Path text = describe("libs/Text.dll", "type Text.Codec", "method Decode", "method get_Encoding");
        // The server data below is keyed by the real sha1 of these files, so both libraries get
        // answers.
        List<DependencyInfo> libraries = List.of(dependency(new HashCalculator().calculateSHA1(json.toFile()), json.toString()),
                dependency(new HashCalculator().calculateSHA1(text.toFile()), text.toString()));
        // Json.Reader exists but declares no Evaluate; nothing uses Json.Writer.
        Path data = Files.writeString(dir.resolve("server.json"), "{\"" + libraries.get(0).getSha1() + "\": ["
                + "{\"vulnerability\": \"CVE-1\", \"elements\": [{\"element\": \"Json.Tokenizer:Next\"}]},"
                + "{\"vulnerability\": \"CVE-NOMETHOD\", \"elements\": [{\"element\": \"Json.Reader:Evaluate\"}]},"
                + "{\"vulnerability\": \"CVE-UNUSED\", \"elements\": [{\"element\": \"Json.Writer:Write\"}]}],"
                + "\"" + libraries.get(1).getSha1() + "\": [{\"vulnerability\": \"CVE-2\", \"elements\": [{\"element\": \"Text.Codec:Encoding\"}]}]}");
        DotNetDependencyAnalyzer analyzer = analyzer();

        analyzer.prioritize(new LocalVulnerabilityServer(data), libraries, Map.of("appPath", app.toString(), "viaDebug", "true"));

        VulnerabilityAnalysisResult jsonResult = libraries.get(0).getVulnerabilityAnalysisResult();
        // ELEMENT_NOT_FOUND applies only to the method that is missing; the unreached
        // Json.Writer:Write still ends as SUCCESS.
        assertEquals(Map.of("CVE-1", Status.SUCCESS, "CVE-NOMETHOD", Status.ELEMENT_NOT_FOUND, "CVE-UNUSED", Status.SUCCESS),
                jsonResult.getVulnerableElementsStatus());
        String chain = "Shop.Main -> Shop.Controller -> Shop.OrderService -> Json.Reader -> Json.Tokenizer";
        // A traced element is the chain joined by arrows and ending in Type:Method; an untraced
        // element is kept bare.
        assertEquals(Map.of("CVE-1", Set.of(chain + " -> Json.Tokenizer:Next"), "CVE-NOMETHOD", Set.of("Json.Reader:Evaluate"),
                "CVE-UNUSED", Set.of("Json.Writer:Write")), jsonResult.getVulnerableElements());
        // The chain crosses libraries, from Json.Tokenizer to Text.Codec, and then to the property
        // element.
        assertEquals(Map.of("CVE-2", Set.of(chain + " -> Text.Codec -> Text.Codec:Encoding")),
                libraries.get(1).getVulnerabilityAnalysisResult().getVulnerableElements());
        // A single bad element, matching the single ELEMENT_NOT_FOUND status.
        assertEquals(1, analyzer.badElements.size());
        // Only the vulnerability with neither a trace nor a status of its own is a green shield.
        String metadata = Files.readString(ViaLogger.getInstance().getFilename().resolveSibling("metadata.json"));
        // Compared as parsed JSON, so spacing and field order do not matter.
        assertEquals(JsonParser.parseString("[{\"vulnerability\": \"CVE-UNUSED\", \"sha1\": \"" + libraries.get(0).getSha1() + "\"}]"),
                JsonParser.parseString(metadata).getAsJsonObject().get("greenShields"));
    }

    @Test
    void reportsAnInvalidApplicationAsEua190() throws Exception {
        // getErrors maps each message code to its messages; the map is printed on a failed
        // assertion.
        Map<MessageCode, Set<String>> missing = analyzer().prioritize(SERVER, libraries(),
                Map.of("appPath", dir.resolve("Missing.dll").toString())).getErrors();
        assertTrue(missing.get(MessageCode.EUA190).stream().anyMatch(message -> message.endsWith("file does not exist")), missing.toString());

        // A file that the tool cannot read as an assembly, as a native PE file.
        Path unmanaged = Files.write(dir.resolve("Native.dll"), new byte[] {'M', 'Z', (byte) 0x90, 0, 3});
        Map<MessageCode, Set<String>> invalid = analyzer().prioritize(SERVER, libraries(), Map.of("appPath", unmanaged.toString())).getErrors();
        assertTrue(invalid.get(MessageCode.EUA190).contains("Invalid dotnet target file: PE file does not contain any managed metadata"), invalid.toString());
    }

    @Test
    void analyzesOnlyTheRelevantDependencies() throws Exception {
        // Each key matches the sha1 of one dependency built below, with one vulnerability each.
        Path data = Files.writeString(dir.resolve("server.json"), "{"
                + "\"test\": [{\"vulnerability\": \"CVE-1\", \"elements\": [{\"element\": \"Ns.Parser:Parse\"}]}],"
                + "\"app\": [{\"vulnerability\": \"CVE-2\", \"elements\": [{\"element\": \"App.Worker:Run\"}]}],"
                + "\"native\": [{\"vulnerability\": \"CVE-3\", \"elements\": [{\"element\": \"N:Run\"}]}],"
                + "\"JAVA\": [{\"vulnerability\": \"CVE-4\", \"language\": \"java\", \"elements\": [{\"element\": \"Other.Util:Run\"}]}]}");
        DependencyInfo testScope = dependency("test", "stubs/example/libs/LibA.dll");
        // Test scope is one of the reasons a dependency is filtered out.
        testScope.setScope("test");
        // app is the application file itself and native is not a .dll; both are expected to be
        // filtered, along with the test-scope one.
        List<DependencyInfo> dependencies = List.of(testScope, dependency("app", APP), dependency("native", "libnative.so"),
                dependency("JAVA", "stubs/example/libs/LibB.dll"));
        // Wraps the local server to record every dependency it is asked about.
        List<DependencyInfo> sent = new ArrayList<>();
        ServerSender<AnalysisVulnerabilityElements> server = deps -> {
            sent.addAll(deps);
            // Answers from the same data after recording, so the results flow back unchanged.
            return new LocalVulnerabilityServer(data).send(deps);
        };

        analyzer().prioritize(server, dependencies, Map.of("appPath", APP));

        // The server is asked about every dependency; what it answers for the filtered ones is dropped.
        assertEquals(4, sent.size());
        for (DependencyInfo filtered : dependencies.subList(0, 3)) {
            // Each filtered dependency ends with an empty status map; its sha1 names it in the
            // failure message.
            assertEquals(Map.of(), filtered.getVulnerabilityAnalysisResult().getVulnerableElementsStatus(), filtered.getSha1());
        }
        // A vulnerability in another language is not analysed and keeps the status it starts with, whatever the sha1's case.
        VulnerabilityAnalysisResult crossLanguage = dependencies.get(3).getVulnerabilityAnalysisResult();
        assertEquals(Map.of("CVE-4", Status.CROSS_LANGUAGE), crossLanguage.getVulnerableElementsStatus());
        // Nothing was traced, so the element set of CVE-4 stays empty.
        assertEquals(Map.of("CVE-4", Set.of()), crossLanguage.getVulnerableElements());
    }

    @Test
    void linksDedupedDependenciesToTheChildrenOfTheirTwin() {
        // parent holds child; deduped shares the sha1 and path of parent but has no children of
        // its own.
        DependencyInfo parent = dependency("a", "stubs/example/libs/LibA.dll");
        DependencyInfo child = dependency("c", "stubs/example/libs/LibB.dll");
        parent.getChildren().add(child);
        DependencyInfo deduped = dependency("a", "stubs/example/libs/LibA.dll");
        deduped.setDeduped(true);
        List<DependencyInfo> roots = List.of(parent, deduped);
        DotNetDependencyAnalyzer analyzer = analyzer();

        // The server returns empty elements, so only the copying and linking are exercised.
        analyzer.prioritize(deps -> new AnalysisVulnerabilityElements(), roots, Map.of("appPath", APP));

        // The copies follow the order of roots, so index 0 is the copy of parent and index 1 the
        // copy of deduped.
        List<DependencyInfo> copies = new ArrayList<>(analyzer.copiedDependencies);
        Collection<DependencyInfo> linked = copies.get(1).getChildren();
        // assertSame: the deduped copy shares the very child collection of its twin, not an equal
        // one.
        assertSame(copies.get(0).getChildren(), linked);
        assertEquals("c", linked.iterator().next().getSha1());
        // The caller's trees stay as they were, and each of their dependencies gets a result.
        assertTrue(deduped.getChildren().isEmpty());
        // child is included, so results must reach nested dependencies and not only roots.
        for (DependencyInfo dependency : List.of(parent, child, deduped)) {
            assertNotNull(dependency.getVulnerabilityAnalysisResult(), dependency.getSha1());
        }
    }
}
