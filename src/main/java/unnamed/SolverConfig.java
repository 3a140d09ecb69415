/*
 * Immutable pair of graph and transfer rules that Solver reads through getters.
 */
package unnamed;

import lombok.Value;

@Value
public class SolverConfig {
    ControlFlowGraph graph;
    Transfer transfer;
}
