package unnamed;

import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.jgrapht.Graph;

/**
 * Finds a trace through a graph from its entries to a node; entryBuilder makes the steps of the path found.
 */
public class EntryProcessor<T> {
    public Function<Iterable<T>, List<ClassEntry<T>>> entryBuilder;

    /**
     * The steps from an entry to the target; none when no entry reaches it.
     */
    public List<ClassEntry<T>> find(Graph<T, ?> graph, Set<T> entries, T target) {
        return graph.containsVertex(target) ? entryBuilder.apply(new ReachableUnits<>(graph).reachableFrom(entries, target)) : List.of();
    }
}
