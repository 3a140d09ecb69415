package unnamed;

import lombok.Value;

/**
 * The int constant a value holds; in a synthetic body, the argument position an index slot reads.
 */
@Value
public class ParamSlot {
    int value;
}
