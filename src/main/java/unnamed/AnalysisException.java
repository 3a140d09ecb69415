/*
 * Unchecked, so it can leave methods that declare no exceptions.
 */
package unnamed;

public class AnalysisException extends RuntimeException {

    public AnalysisException(String message) {
        super(message);
    }

    public AnalysisException(String message, Throwable cause) {
        super(message, cause);
    }
}
