package unnamed;

import lombok.Value;

/**
 * The arrays made at one dimension of an allocation in a node.
 */
@Value
public class IndexedNode implements NodeRef2 {
    Context node;
    Edge allocation;
    IndexedClassInfo classInfo;
    int index;
}
