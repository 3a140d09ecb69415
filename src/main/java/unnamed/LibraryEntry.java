package unnamed;

import java.util.HashSet;
import java.util.Set;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.jgrapht.Graph;
import org.jgrapht.graph.DefaultEdge;

/**
 * An assembly of the application's type graph: the end of its file name, its part of the graph, and the sha1s of
 * the dependencies it belongs to.
 */
@RequiredArgsConstructor
public class LibraryEntry {
    public final String pathSuffix;
    final Graph<String, DefaultEdge> graph;
    @Getter
    private final Set<String> sha1s = new HashSet<>();
}
