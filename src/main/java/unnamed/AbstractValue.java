package unnamed;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

/**
 * A set of argument positions.
 */
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class AbstractValue {
    final int[] positions;
}
