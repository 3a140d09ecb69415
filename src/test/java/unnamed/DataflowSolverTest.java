/*
 * Tests DataflowSolver on small graphs with a transfer that keeps the maximum. A diamond must
 * merge the values and slots of both branches. A loop must settle at its fixed point. A null graph
 * must be refused at construction.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class DataflowSolverTest {

    /** Keeps the highest defined value; block i+1 sets value i to 10, slotGen[block] joins the slot. */
    static final class MaxFlow extends DataflowSolver {
        MaxFlow(ControlFlowGraph g, int... slotGen) {
            super(g);
            // The factory gets this solver and a config whose anonymous Transfer defines the
            // MaxFlow rules.
            analysis = new DataflowNodeFactory(this, new SolverConfig(g, new Transfer() {
                public int transfer(int index, int[] values, BasicBlock block) {
                    // Block index+1 defines value index as 10; otherwise the highest predecessor
                    // value survives, and it stays -1 when none is defined.
                    return Math.max(max(values), block.getIndex() == index + 1 ? 10 : -1);
                }

                public int transferSlot(int index, int[] values, BasicBlock block) {
                    return Math.max(max(values), slotGen[block.getIndex()]);
                }

                public int entrySlot(BasicBlock block) {
                    // The entry block starts slot 0 at 2, which diamondMergesBothPaths checks on
                    // block 0.
                    return 2;
                }
            }));
        }

        @Override
        protected void onReset() {
            analysis.getNode(0).allocate(2);
        }

        NodeState state(int block) {
            return analysis.getNode(block);
        }
    }

    static int max(int[] values) {
        // getAsInt throws on an empty array, so every transfer call must receive at least one
        // value.
        return Arrays.stream(values).max().getAsInt();
    }

    /**
     * Edges are given as source and target pairs, so 0, 1, 0, 2 adds 0->1 and 0->2.
     */
    static ControlFlowGraph graph(int blocks, int... edges) {
        ControlFlowGraph g = new ControlFlowGraph(blocks);
        for (int i = 0; i < edges.length; i += 2) {
            g.addEdge(g.getBlock(edges[i]), g.getBlock(edges[i + 1]));
        }
        return g;
    }

    @Test
    void diamondMergesBothPaths() {
        // slotGen is indexed by block: blocks 1 and 2 add 7 and 4 to the slot, so block 3 joins
        // them to 7.
        MaxFlow flow = new MaxFlow(graph(4, 0, 1, 0, 2, 1, 3, 2, 3), -1, 7, 4, -1);
        assertTrue(flow.solve());
        assertEquals(2, flow.state(0).slots[0]);
        assertEquals(4, flow.state(2).slots[0]);
        assertEquals(7, flow.state(3).slots[0]);
        // Block 1 sets value 0 and block 2 sets value 1, and both reach block 3 as 10.
        assertArrayEquals(new int[] {10, 10}, flow.state(3).values);
        // Block 1 sees only its own definition of value 0, so value 1 stays undefined.
        assertArrayEquals(new int[] {10, -1}, flow.state(1).values);
    }

    @Test
    void loopReachesFixedPoint() {
        // The loop is 1->2->1: slot 9 from block 2 flows back into block 1 and on to block 3.
        MaxFlow flow = new MaxFlow(graph(4, 0, 1, 1, 2, 2, 1, 2, 3), -1, -1, 9, -1);
        assertTrue(flow.solve());
        assertEquals(9, flow.state(1).slots[0]);
        assertEquals(9, flow.state(3).slots[0]);
    }

    @Test
    void refusesNullGraph() {
        assertThrows(IllegalArgumentException.class, () -> new MaxFlow(null));
    }
}
