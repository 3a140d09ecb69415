package unnamed;

/**
 * Unchecked carrier of a SolverException.
 */
public class WrappedSolverException extends RuntimeException {

    public WrappedSolverException(SolverException cause) {
        super(cause);
    }
}
