package unnamed;

import java.util.Arrays;

import lombok.RequiredArgsConstructor;

/**
 * Dataflow state of a block: node values and slot values, -1 meaning undefined.
 */
@RequiredArgsConstructor
public class NodeState implements SolverNode {
    final DataflowSolver solver;
    final BasicBlock block;
    public int[] values;
    public int[] slots;
    public int slotCount;

    void allocate(int size) {
        values = undefined(size);
    }

    void allocateSlots(int size) {
        slots = undefined(size);
    }

    /** The value at the index, -1 where there is none. */
    int getValue(int index) {
        return values != null && index < values.length ? values[index] : -1;
    }

    /** Shares the source's storage; merges write only the merged block's own node, never an edge node. */
    @Override
    public void refreshFrom(SolverNode source) {
        NodeState state = (NodeState) source;
        values = state.values;
        slots = state.slots;
        slotCount = state.slotCount;
    }

    private static int[] undefined(int size) {
        int[] storage = new int[size];
        Arrays.fill(storage, -1);
        return storage;
    }
}
