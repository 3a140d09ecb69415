/*
 * Checked exception without a message, declared by Solver.solve; WrappedSolverException carries it
 * unchecked.
 */
package unnamed;

public class SolverException extends Exception {
}
