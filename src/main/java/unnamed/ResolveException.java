/*
 * A checked exception that carries only its message.
 */
package unnamed;

public class ResolveException extends Exception {

    public ResolveException(String message) {
        super(message);
    }
}
