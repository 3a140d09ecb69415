/*
 * Equality and hash code cover both fields, so two pairs with equal halves are equal.
 */
package unnamed;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * An immutable pair.
 */
@EqualsAndHashCode
@ToString
public class AnalysisResult<A, B> {
    public final A first;
    public final B second;

    public AnalysisResult(A first, B second) {
        this.first = first;
        this.second = second;
    }
}
