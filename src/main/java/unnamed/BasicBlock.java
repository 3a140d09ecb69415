package unnamed;

import lombok.Value;

/**
 * A block of a control-flow graph, known by its index.
 */
@Value
public class BasicBlock {
    int index;
}
