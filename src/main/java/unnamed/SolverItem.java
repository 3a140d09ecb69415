package unnamed;

/**
 * A queued piece of solver work: the block to merge.
 */
public interface SolverItem {
    BasicBlock getBlock();
}
