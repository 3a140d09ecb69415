/*
 * An unchecked exception that carries only a message, so callers need not declare it.
 */
package unnamed;

public class EmptyDependenciesException extends RuntimeException {

    public EmptyDependenciesException(String message) {
        super(message);
    }
}
