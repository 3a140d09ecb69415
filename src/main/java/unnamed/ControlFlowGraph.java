package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.jgrapht.graph.DefaultDirectedGraph;
import org.jgrapht.graph.DefaultEdge;

/**
 * Blocks 0 to count-1, block 0 the entry; edges are added with addEdge.
 */
public class ControlFlowGraph extends DefaultDirectedGraph<BasicBlock, DefaultEdge> {
    private final List<BasicBlock> blocks = new ArrayList<>();

    public ControlFlowGraph(int blockCount) {
        super(DefaultEdge.class);
        for (int i = 0; i < blockCount; i++) {
            blocks.add(new BasicBlock(i));
            addVertex(blocks.get(i));
        }
    }

    public BasicBlock getBlock(int index) {
        return blocks.get(index);
    }

    /** The given entry node's block, or without one the entry block 0. */
    public List<BasicBlock> getStartNodes(NodeState entry) {
        return List.of(entry == null ? getBlock(0) : entry.block);
    }
}
