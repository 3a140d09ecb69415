package unnamed;

import lombok.Value;

/**
 * The objects of a class made in a node.
 */
@Value
public class ResolvedNode implements NodeRef2 {
    Context node;
    ClassInfo classInfo;
}
