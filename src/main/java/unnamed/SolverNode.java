package unnamed;

/**
 * A state that the solver merges.
 */
public interface SolverNode {

    /** Takes on the given node's state, so that this edge node carries it to the edge's target. */
    void refreshFrom(SolverNode source);
}
