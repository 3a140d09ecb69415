package unnamed;

import lombok.Value;

/**
 * A method graph handed on whole.
 */
@Value
public class GraphWrapper {
    MethodGraph graph;
}
