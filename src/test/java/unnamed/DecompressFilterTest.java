/*
 * Tests DecompressFilter, which extracts an input archive into a work folder and reports in
 * result.second whether dependency classes were removed. Jars and tars keep only the classes that
 * no dependency holds. Wars point at WEB-INF/classes, and Spring Boot jars have their BOOT-INF
 * classes moved to the top. Other kinds are extracted whole, and a .js input raises
 * AnalysisException.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DecompressFilterTest {

    /**
     * An empty framework list, shared by every test that needs no framework classes.
     */
    private static final FrameworkClasses NO_FRAMEWORKS = new FrameworkClasses(Collections.emptyList());

    private static AnalysisResult<Path, Boolean> filter(Path input, Path workDir, Path... deps) {
        Map<Path, String> spMap = new java.util.HashMap<>();
        for (Path dep : deps) {
            // Each dependency is keyed by a sha1 string built from its file name, for example
            // sha1-dep-app.jar.
            spMap.put(dep, "sha1-" + dep.getFileName());
        }
        return new DecompressFilter(input.toFile(), workDir, false, NO_FRAMEWORKS).filter(spMap);
    }

    @Test
    void keepsOnlyTheClassesNoDependencyHolds(@TempDir Path dir) throws Exception {
        // Runs the same check for a jar and a tar, each in its own work folder.
        for (String name : new String[] {"app.jar", "app.tar"}) {
            Path work = Files.createDirectories(dir.resolve("work-" + name));
            Path input = TestArchives.write(dir.resolve(name), "a/Own.class", "b/Lib.class");
            Path dep = TestArchives.write(dir.resolve("dep-" + name), "b/Lib.class");

            AnalysisResult<Path, Boolean> result = filter(input, work, dep);

            // second is true because the dependency's b/Lib.class was removed from the output.
            assertTrue(result.second, name);
            // The output lands in eua-compound-jar under the given work folder.
            assertEquals(work.resolve("eua-compound-jar"), result.first, name);
            assertTrue(Files.isRegularFile(result.first.resolve("a/Own.class")), name);
            assertFalse(Files.exists(result.first.resolve("b/Lib.class")), name);
        }
        // Without framework settings a dependency is compared the same way.
        Path input = TestArchives.write(dir.resolve("plain.jar"), "a/Own.class", "b/Lib.class");
        Path dep = TestArchives.write(dir.resolve("dep-plain.jar"), "b/Lib.class");
        // With null FrameworkClasses, the dependency is still compared and filtering is still
        // reported.
        assertTrue(new DecompressFilter(input.toFile(), dir.resolve("plain"), false, null).filter(Map.of(dep, "sha1")).second);
    }

    @Test
    void pointsWarsAtTheirClassesAndLiftsSpringBootClasses(@TempDir Path dir) throws Exception {
        Path war = TestArchives.write(dir.resolve("app.war"), "WEB-INF/classes/a/Own.class");
        // No dependencies are passed, so only the placement of the output is checked.
        Path warOut = filter(war, Files.createDirectories(dir.resolve("w1"))).first;
        // The war result points inside the extraction, at WEB-INF/classes.
        assertTrue(warOut.endsWith(Path.of("eua-compound-jar", "WEB-INF", "classes")));
        assertTrue(Files.isRegularFile(warOut.resolve("a/Own.class")));

        Path boot = TestArchives.write(dir.resolve("boot.jar"), "BOOT-INF/classes/a/Own.class");
        Path bootOut = filter(boot, Files.createDirectories(dir.resolve("w2"))).first;
        assertTrue(Files.isRegularFile(bootOut.resolve("a/Own.class")));
        // The boot classes are lifted to the output root, and the BOOT-INF/classes path is gone.
        assertFalse(Files.exists(bootOut.resolve("BOOT-INF/classes")));
    }

    @Test
    void otherKindsAreExtractedWholeAndJsIsRefused(@TempDir Path dir) throws Exception {
        Path other = TestArchives.write(dir.resolve("app.ear"), "x/readme.txt");
        AnalysisResult<Path, Boolean> result = filter(other, Files.createDirectories(dir.resolve("w")));
        // An ear is not filtered, so second is false and all its entries are kept.
        assertFalse(result.second);
        assertTrue(Files.isRegularFile(result.first.resolve("x/readme.txt")));

        File js = Files.writeString(dir.resolve("app.js"), "x").toFile();
        // A .js input throws AnalysisException instead of returning a result.
        assertThrows(AnalysisException.class, () -> filter(js.toPath(), dir));
    }
}
