/*
 * Checks how a Node package is read: fields and dependencies from package.json, its main file, and
 * its name and version. The first test places a scoped module under node_modules with its entry
 * file in lib. The second uses an empty module.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lorlerix.analysis.utils.MessageCode;
import lorlerix.analysis.utils.ViaLogger;

class NodePackageUtilsTest {

    @Test
    void readsMetadataAndFindsTheMainFileFromANestedFolder(@TempDir Path dir) throws Exception {
        // lib lies inside the package folder node_modules/@s/foo, so resolveSibling puts
        // package.json beside lib, in foo.
        Path module = Files.createDirectories(dir.resolve("node_modules/@s/foo/lib"));
        Files.writeString(module.resolveSibling("package.json"),
                "{\"name\":\"@s/foo\",\"version\":\"1.2.0\",\"main\":\"lib/index\",\"dependencies\":{\"bar\":\"^1\"}}");
        Files.writeString(module.resolve("index.js"), "");
        // The parent of lib is the package folder foo.
        File moduleDir = module.getParent().toFile();

        assertEquals("1.2.0", NodePackageUtils.readPackageJsonField(moduleDir, "version"));
        assertNull(NodePackageUtils.readPackageJsonField(moduleDir, "license"));
        assertTrue(NodePackageUtils.hasDependency(moduleDir, "bar"));
        assertFalse(NodePackageUtils.hasDependency(moduleDir, "baz"));
        // Started from lib, the lookup still finds the package. Its main "lib/index", given
        // without extension, resolves to lib/index.js in canonical form.
        assertEquals(module.resolve("index.js").toFile().getCanonicalFile(), NodePackageUtils.getMainFile(module.toFile(), true));
        // getPackageIdentifier takes the path of package.json itself.
        assertEquals(Optional.of(new PackageIdentifier("@s/foo", "1.2.0")),
                NodePackageUtils.getPackageIdentifier(module.resolveSibling("package.json").toString()));
    }

    @Test
    void aModuleWithoutEntryFileIsAnErrorOnlyWhenRegular(@TempDir Path dir) throws Exception {
        File module = Files.createDirectories(dir.resolve("node_modules/empty")).toFile();

        // With no package.json and no index file there is no main file. Passing false returns
        // null; passing true throws and logs code EUA250.
        assertNull(NodePackageUtils.getMainFile(module, false));
        assertThrows(AnalysisException.class, () -> NodePackageUtils.getMainFile(module, true));
        assertTrue(ViaLogger.getInstance().getMessages().stream().anyMatch(m -> m.getCode() == MessageCode.EUA250));
        // The module folder, which holds no package.json, gives an empty result.
        assertEquals(Optional.empty(), NodePackageUtils.getPackageIdentifier(module.getPath()));
        // A missing package.json makes hasDependency throw rather than return false.
        assertThrows(AnalysisException.class, () -> NodePackageUtils.hasDependency(new File(module, "package.json"), "x"));
    }
}
