/*
 * Checks a filter that picks files by the SHA-1 of their content. It covers lookup by a single
 * hash and removal of files whose hash is in a cleared list, with a listed path that does not
 * exist mixed in.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lorlerix.via.api.vulnerability.mapping.ClearedDll;

class FileHashFilterTest {

    // sha1("a") and sha1("b")
    private static final String SHA1_A = "86f7e437faa5a7fce15d1ddcb9eaeaea377667b8";
    private static final String SHA1_B = "e9d71f5ee7c92d6dc9e92ffdad17b8bd49418f98";

    @Test
    void findsByHashIgnoringCaseAndDropsClearedFiles(@TempDir Path dir) throws Exception {
        String a = Files.writeString(dir.resolve("a.dll"), "a").toString();
        String b = Files.writeString(dir.resolve("b.dll"), "b").toString();
        String missing = dir.resolve("missing.dll").toString();
        List<String> files = Arrays.asList(a, b, missing);
        FileHashFilter filter = new FileHashFilter();

        // The uppercased hash still finds a.dll, so the comparison ignores case. The missing file
        // is simply not returned.
        assertEquals(List.of(a), filter.findByHash(files, SHA1_A.toUpperCase()));
        // A blank hash finds nothing.
        assertEquals(List.of(), filter.findByHash(files, " "));
        // excludeCleared returns a set, and missing.dll is kept, as the test expects, even when
        // both real files are cleared.
        assertEquals(Set.of(b, missing), filter.excludeCleared(files, Collections.singleton(new ClearedDll(SHA1_A))));
        assertEquals(Set.of(missing), filter.excludeCleared(files, Arrays.asList(new ClearedDll(SHA1_A), new ClearedDll(SHA1_B))));
    }
}
