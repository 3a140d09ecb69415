package unnamed;

import lombok.Value;

/**
 * The arrays made at one dimension of an allocation in a node.
 */
@Value
public class IndexedNode implements ValueNode {
    Context node;
    Edge allocation;
    IndexedClassInfo classInfo;
    int index;
}
