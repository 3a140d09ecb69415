package unnamed;

/**
 * Watches a solver run; the solver asks nothing of it yet.
 */
public interface SolverMonitor {
}
