/*
 * Checks three matchers that decide whether a node of a parsed source-file tree (file, class,
 * nested class, method) fits a spec of path, class name and method name. tree() builds MyLib.cs
 * holding Outer.Inner.run, plus a second run under Other.Inner. Each test compares specs against
 * those nodes.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lorlerix.analysis.ar.nodes.ARClass;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARMethod;

class MatcherTest {

    @TempDir
    Path dir;

    private ARClass outer;
    private ARClass inner;
    private ARMethod run;
    private ARMethod otherRun;

    /**
     * Builds the fixture and fills the fields, so a test must call it before it reads them.
     */
    private ARFile tree() {
        ARFile f = new ARFile(dir.resolve("MyLib.cs").toString());
        outer = new ARClass("Outer", f);
        inner = new ARClass("Inner", outer);
        run = new ARMethod("run", inner);
        otherRun = new ARMethod("run", new ARClass("Inner", new ARClass("Other", f)));
        return f;
    }

    @Test
    void artifactMatcherMatchesAtMethodClassAndFileLevel() {
        ARFile f = tree();
        // The path carries a redundant x/.. segment, so these matches show the file path is
        // normalized before it is compared.
        String path = dir.resolve("x/../MyLib.cs").toString();
        ArtifactMatcher m = new ArtifactMatcher();

        assertTrue(m.matches(new MatchSpec(path, "Inner", "run"), run));
        assertFalse(m.matches(new MatchSpec(path, "Outer", "run"), run));
        // With no class given, any run in the file matches, including the one under Other.Inner.
        assertTrue(m.matches(new MatchSpec(path, null, "run"), otherRun));

        // A class spec matches a class nested in it, but not a method in an unrelated class.
        assertTrue(m.matches(new MatchSpec(path, "Outer", null), inner));
        assertFalse(m.matches(new MatchSpec(path, "Outer", null), otherRun));

        assertTrue(m.matches(new MatchSpec(path, null, null), f));
        // A spec with neither class nor method matches the file node but not a class in it.
        assertFalse(m.matches(new MatchSpec(path, null, null), outer));

        String other = dir.resolve("Other.cs").toString();
        assertFalse(m.matches(new MatchSpec(other, "Inner", "run"), run));
        // A null path does not match even the file.
        assertFalse(m.matches(new MatchSpec(null, null, null), f));
    }

    @Test
    void fileNameMatcherComparesNameSuffix() {
        tree();
        FileNameMatcher m = new FileNameMatcher();
        // Only the end of the file name is compared, so Lib.cs fits MyLib.cs.
        assertTrue(m.matches(new MatchSpec("Lib.cs", "Inner", "run"), run));
        assertFalse(m.matches(new MatchSpec("Other.cs", "Inner", "run"), run));
    }

    @Test
    void pathMatcherFollowsParents() {
        tree();
        String path = dir.resolve("MyLib.cs").toString();
        PathMatcher m = new PathMatcher();
        // The method field names the node and then its parents, innermost first, joined by ###.
        assertTrue(m.matches(new MatchSpec(path, null, "run###Inner###Outer"), run));
        assertFalse(m.matches(new MatchSpec(path, null, "run###Inner###Outer"), otherRun));
        // A chain longer than the node's real parents fails.
        assertFalse(m.matches(new MatchSpec(path, null, "run###Inner###Outer###Top###More"), run));
        // Inner###Outer still matches run, so the chain may start at a parent. Yet "run" does not
        // match inner.
        assertTrue(m.matches(new MatchSpec(path, null, "Inner###Outer"), run));
        assertTrue(m.matches(new MatchSpec(path, null, null), run.getARFile()));
        assertFalse(m.matches(new MatchSpec(path, null, "run"), inner));
    }
}
