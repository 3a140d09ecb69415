package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jgrapht.Graph;
import org.jgrapht.GraphPath;
import org.jgrapht.alg.interfaces.ShortestPathAlgorithm.SingleSourcePaths;
import org.jgrapht.alg.shortestpath.BFSShortestPath;
import org.jgrapht.graph.EdgeReversedGraph;
import org.jgrapht.traverse.BreadthFirstIterator;

/**
 * Finds how a node is reached along a graph's edges from a set of start nodes.
 */
public class ReachableUnits<V> {

    private final Graph<V, ?> graph;

    public ReachableUnits(Graph<V, ?> graph) {
        this.graph = graph;
    }

    /**
     * The nodes of a shortest path to the node from an entry: a start node that reaches it and
     * that no other such start node reaches, through any number of steps (any of them where they
     * all are reached). Empty when no start node reaches the node.
     */
    public List<V> reachableFrom(Set<V> starts, V node) {
        SingleSourcePaths<V, ?> pathsBack = pathsFrom(new EdgeReversedGraph<>(graph), node);
        Set<V> reaching = starts.stream().filter(start -> pathsBack.getPath(start) != null).collect(Collectors.toSet());
        Set<V> reachedByOthers = new HashSet<>();
        reaching.forEach(start -> new BreadthFirstIterator<>(graph, start).forEachRemaining(reached -> {
            if (!reached.equals(start)) {
                reachedByOthers.add(reached);
            }
        }));
        Set<V> entries = reaching.stream().filter(start -> !reachedByOthers.contains(start)).collect(Collectors.toSet());
        return (entries.isEmpty() ? reaching : entries).stream()
                .map(pathsBack::getPath)
                .min(Comparator.comparingInt(GraphPath::getLength))
                .map(path -> {
                    List<V> nodes = new ArrayList<>(path.getVertexList());
                    Collections.reverse(nodes);
                    return nodes;
                })
                .orElse(Collections.emptyList());
    }

    private static <V, E> SingleSourcePaths<V, E> pathsFrom(Graph<V, E> graph, V node) {
        return new BFSShortestPath<>(graph).getPaths(node);
    }
}
