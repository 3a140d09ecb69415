package unnamed;

/**
 * The rules of a dataflow problem. Each method gives the block's new value from the predecessors'
 * values at the index, -1 meaning undefined.
 */
public interface Transfer {
    int transfer(int index, int[] values, BasicBlock block);

    int transferSlot(int index, int[] values, BasicBlock block);

    /** The entry block's single slot. */
    int entrySlot(BasicBlock block);
}
