package unnamed;

import java.io.File;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.jgrapht.Graph;
import org.jgrapht.graph.DefaultDirectedGraph;
import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.nio.dot.DOTImporter;

/**
 * Reads the DOT files of a project folder: one for each assembly that the application reaches, named after the
 * assembly's file, with its types reached and the types that use them.
 */
public class DirectoryScanner {

    /**
     * Each assembly with its entry classes: the types by which it is entered, that is the other assemblies' types
     * that use it (and, for the application, its types that nothing uses).
     */
    public Map<LibraryEntry, Set<String>> scan(String dir, AnalysisConfig config, Map<Path, String> modulesToDigest) {
        Map<LibraryEntry, Set<String>> entries = new HashMap<>();
        for (File dot : new File(dir).listFiles((folder, name) -> name.endsWith(".dot"))) {
            Graph<String, DefaultEdge> graph = new DefaultDirectedGraph<>(DefaultEdge.class);
            DOTImporter<String, DefaultEdge> importer = new DOTImporter<>();
            importer.setVertexFactory(id -> id);
            importer.importGraph(graph, dot);
            entries.put(new LibraryEntry(FilenameUtils.removeExtension(dot.getName()), graph),
                    graph.vertexSet().stream().filter(type -> graph.inDegreeOf(type) == 0).collect(Collectors.toSet()));
        }
        return entries;
    }
}
