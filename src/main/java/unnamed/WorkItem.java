/*
 * Immutable SolverItem naming one block; Solver queues one per successor to merge again.
 */
package unnamed;

import lombok.Value;

@Value
public class WorkItem implements SolverItem {
    BasicBlock block;
}
