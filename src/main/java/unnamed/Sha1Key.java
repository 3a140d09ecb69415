package unnamed;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;

/**
 * A sha1 as a map key.
 */
@AllArgsConstructor
@EqualsAndHashCode
public class Sha1Key {
    final String value;
}
