/*
 * Creates a NodeState per basic block for a DataflowSolver. It remembers the entry node met while
 * building backwards and seeds the work list from the graph's start nodes relative to that node.
 */
package unnamed;

public final class DataflowNodeFactory extends Solver {
	private DataflowSolver solver;

	/**
	 * Represents the starting node in the flow graph, or method entry block.
	 */
	private NodeState entryNode;

	public DataflowNodeFactory(DataflowSolver solver, SolverConfig config) {
		super(config);
		this.solver = solver;
	}

	@Override
	public final void initialize() {

		super.setDirty(false);

		// entryNode is set only by createNodeAt for block 0 in backwards mode, so initialize
		// relies on that call having happened first.
		for (WorkItem item : NodeUtils.getWorkItems(getGraph().getStartNodes(entryNode))) {
			addWorkItem(item);
		}
	}

	@Override
	public final void resetNodes() {
		super.resetNodes();
		solver.onReset();
	}

	@Override
	public final SolverNode createNode(Object from, Object to) {
		BasicBlock block = (BasicBlock) from;
		BasicBlock toblock = (BasicBlock) to;

		assert block != null;
		assert toblock != null;

		return new NodeState(solver, block);
	}

	@Override
	public final SolverNode[] createNodeArray(int count) {
		// Typed as NodeState so that DataflowSolver's merge methods can cast the elements.
		return new NodeState[count];
	}

	@Override
	public final SolverNode createNodeAt(Object node, boolean isBackwards) {
		BasicBlock block = (BasicBlock)node;
		assert block != null;

		NodeState root = new NodeState(solver, block);

		if (isBackwards && block.equals(solver.graph.getBlock(0))) {
			entryNode = root;
		}

		return root;
	}
}
