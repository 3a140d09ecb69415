package unnamed;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jgrapht.Graphs;
import org.jgrapht.graph.DefaultEdge;

import lombok.Setter;

/**
 * Worklist fixed-point solver over the config's graph. Each block has a node, and so does each edge;
 * an edge node carries its source block's state. A block's node is merged from the edge nodes of its
 * incoming edges (the entry block without any merges with itself), and the successors of each block
 * whose node changed are queued again, until nothing changes.
 */
public abstract class Solver<T, N extends SolverNode> {
    private final SolverConfig config;
    private final Deque<SolverItem> work = new ArrayDeque<>();
    private final Map<DefaultEdge, N> edgeNodes = new HashMap<>();
    private N[] nodes;

    /** Set when a node changes; initialize clears it. */
    @Setter
    private boolean dirty;

    protected Solver(SolverConfig config) {
        this.config = config;
    }

    /** Queues the start work items. */
    public abstract void initialize();

    public abstract N createNode(T from, T to);

    public abstract N[] createNodeArray(int count);

    public abstract N createNodeAt(T node, boolean isBackwards);

    public ControlFlowGraph getGraph() {
        return config.getGraph();
    }

    /** The node of the block with the given index. */
    public N getNode(int index) {
        return nodes[index];
    }

    public void addWorkItem(SolverItem item) {
        work.add(item);
    }

    /** Makes fresh nodes for every block and every edge. */
    @SuppressWarnings("unchecked")
    public void resetNodes() {
        ControlFlowGraph graph = getGraph();
        nodes = createNodeArray(graph.vertexSet().size());
        for (BasicBlock block : graph.vertexSet()) {
            nodes[block.getIndex()] = createNodeAt((T) block, false);
        }
        for (DefaultEdge edge : graph.edgeSet()) {
            edgeNodes.put(edge, createNode((T) graph.getEdgeSource(edge), (T) graph.getEdgeTarget(edge)));
        }
    }

    /**
     * Solves from fresh nodes to the fixed point. The monitor may be null.
     *
     * @return true once the fixed point is reached.
     */
    public boolean solve(SolverMonitor monitor) throws SolverException {
        resetNodes();
        initialize();
        ControlFlowGraph graph = getGraph();
        Transfer transfer = config.getTransfer();

        while (!work.isEmpty()) {
            BasicBlock block = work.poll().getBlock();
            N node = nodes[block.getIndex()];
            Set<DefaultEdge> incoming = graph.incomingEdgesOf(block);
            N[] sources = createNodeArray(Math.max(1, incoming.size()));
            sources[0] = node;
            int i = 0;
            for (DefaultEdge edge : incoming) {
                N edgeNode = edgeNodes.get(edge);
                edgeNode.refreshFrom(nodes[graph.getEdgeSource(edge).getIndex()]);
                sources[i++] = edgeNode;
            }

            boolean changed = block.equals(graph.getBlock(0))
                    ? DataflowSolver.mergeEntryState(node, sources, block, transfer)
                    : DataflowSolver.mergeStates(node, sources, block, transfer);
            if (changed) {
                dirty = true;
                for (WorkItem item : NodeUtils.getWorkItems(Graphs.successorListOf(graph, block))) {
                    addWorkItem(item);
                }
            }
        }
        return true;
    }
}
