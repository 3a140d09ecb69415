/*
 * Tests ArchiveUtils on archives built by TestArchives. Each archive kind is extracted through a
 * name filter, and its class names are recorded. Extensions come from the last dot and are
 * compared in lower case. A whole archive unpacks into an unzipped folder, and UnarchiverLogger
 * writes to a log beside the main log.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lorlerix.analysis.utils.ViaLogger;

class ArchiveUtilsTest {

    @Test
    void extractsEachArchiveKindFilteredAndCollectsClassNames(@TempDir Path dir) throws Exception {
        for (String name : new String[] {"lib.jar", "lib.zip", "lib.tar", "lib.tar.gz"}) {
            // Gives each archive its own folder and package: for lib.tar.gz, substring(4) is
            // tar.gz, and the kind becomes tar_gz.
            String kind = name.substring(4).replace('.', '_');
            Path archive = TestArchives.write(dir.resolve(name), kind + "/A.class", kind + "/readme.txt");
            // Only the entries the predicate accepts are extracted, so each readme stays out.
            Path out = ArchiveUtils.listClassNames(archive.toString(), s -> s.endsWith(".class"), dir.resolve(kind));

            assertTrue(Files.isRegularFile(out.resolve(kind + "/A.class")), name);
            assertFalse(Files.exists(out.resolve(kind + "/readme.txt")), name);
            // The class name is looked up dotted, so tar_gz/A.class is found as tar_gz.A.
            assertTrue(ArchiveUtils.containsClassName(kind + ".A"), name);
        }
        // Only the part after the last dot counts, so a.tar.gz gives gz, and App.JAR gives jar in
        // lower case.
        assertEquals("gz", ArchiveUtils.getExtension("a.tar.gz"));
        assertEquals("jar", ArchiveUtils.getExtension("App.JAR"));
    }

    @Test
    void extractToUnzippedTakesEverythingAndLogsTheArchiverOutput(@TempDir Path dir) throws Exception {
        Path archive = TestArchives.write(dir.resolve("app.zip"), "x/readme.txt");
        Path out = ArchiveUtils.extractToUnzipped(archive.toString(), dir);

        // The expected path is built from the canonical temporary folder, because the returned
        // folder is compared in that form.
        assertEquals(dir.toFile().getCanonicalFile().toPath().resolve("unzipped"), out);
        assertTrue(Files.isRegularFile(out.resolve("x/readme.txt")));
        new UnarchiverLogger().warn("careful", null);
        assertTrue(Files.readString(ViaLogger.getInstance().getFilename().resolveSibling("unarchiver.log")).contains("[warn]careful"));
    }
}
