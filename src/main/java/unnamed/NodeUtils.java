/*
 * Turns a collection of blocks into a list of work items, in the collection's iteration order.
 */
package unnamed;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

public final class NodeUtils {

    private NodeUtils() {
    }

    /** One work item per block. */
    public static List<WorkItem> getWorkItems(Collection<BasicBlock> blocks) {
        // An empty collection gives an empty list.
        return blocks.stream().map(WorkItem::new).collect(Collectors.toList());
    }
}
