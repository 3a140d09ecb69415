package unnamed;

import lombok.Value;

/**
 * The objects of a class made in a node.
 */
@Value
public class ResolvedNode implements ValueNode {
    Context node;
    ClassInfo classInfo;
}
