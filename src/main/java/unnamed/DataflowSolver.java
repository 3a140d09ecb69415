package unnamed;

/**
 * Base class for dataflow solvers working on node set definitions.
 *
 */
public abstract class DataflowSolver {

	/**
	 * The analysis algorithm solver.
	 */
	public Solver<BasicBlock, NodeState> analysis;

	/**
	 * The abstract control of flow graph.
	 */
	protected final ControlFlowGraph graph;
	
	/**
	 * Rejects a null graph.
	 */
	protected DataflowSolver(ControlFlowGraph g) {
		if (g == null) {
			throw new IllegalArgumentException("G is null");
		}
		graph = g;
	}

	/**
	 * Solves the dataflow result(s).
	 * 
	 * @return True, if the operation was successful and dataflow values were
	 * solved.
	 */
	public final boolean solve() {
		try {
			// analysis must be assigned before this call. Runs without a monitor. SolverException
			// is rethrown as WrappedSolverException, which solve does not declare.
			return analysis.solve(null);
		}
		catch(SolverException v) {
			throw new WrappedSolverException(v);
		}
	}

	/**
	 * Handles reset of dataflow analysis results.
	 */
	protected void onReset() {

	}

	/**
	 * ns must hold at least one state. -1 marks an undefined value.
	 */
	static boolean mergeNodes(SolverNode n, SolverNode[] ns, BasicBlock block, Transfer m) {
		boolean changed = false;
		NodeState state = (NodeState) n;
		NodeState first = (NodeState) ns[0];

		// Size comes from the first predecessor with values. If none has any, size stays -1 and
		// nothing is merged.
		int size = -1;

		if (first.values == null) {
			for (int i=1;i<ns.length;i++) {
				NodeState nt = (NodeState) ns[i];

				if (nt.values != null) {
					size = nt.values.length;
					break;
				}
			}
		}
		else {
			size = first.values.length;
		}

		// Storage only grows, never shrinks.
		if (size >= 0 && (state.values == null || state.values.length < size)) {
			state.allocate(size);
		}

		for (int i=0;i<size;i++) {
			int[] values = new int[ns.length];

			for (int j=0;j<ns.length;j++) {
				NodeState xstate = (NodeState) ns[j];
				values[j] = xstate.getValue(i);
			}

			int transferValue = m.transfer(i, values, block);

			// Both branches amount to this: write and report a change whenever the transfer result
			// differs from the stored value.
			if (state.values[i] == -1) {
				if (transferValue != -1) {
					changed = true;
					state.values[i] = transferValue;
				}
			}
			else {
				if (transferValue != state.values[i]) {
					changed = true;
					state.values[i] = transferValue;
				}
			}
		}

		return changed;
	}

	/**
	 * Merges the slot values of the predecessor states into the given state,
	 * then merges the node values.
	 */
	static boolean mergeStates(SolverNode n, SolverNode[] ns, BasicBlock block, Transfer m) {
		boolean changed = false;
		NodeState state = (NodeState) n;
		NodeState first = (NodeState) ns[0];

		int size = -1;

		if (first.slots == null) {
			for (int i=1;i<ns.length;i++) {
				NodeState nt = (NodeState) ns[i];

				if (nt.slots != null) {
					size = nt.slotCount;
					break;
				}
			}
		}
		else {
			size = first.slotCount;
		}

		// Growing the slot array counts as a change even if no value differs.
		if (size >= 0 && (state.slots == null || state.slots.length < size)) {
			state.allocateSlots(size);
			state.slotCount = size;
			changed = true;
		}

		for (int i=0;i<size;i++) {
			int[] values = new int[ns.length];

			for (int j=0;j<values.length;j++) {
				NodeState xstate = (NodeState) ns[j];

				// missing or zero slot values count as undefined
				if (xstate.slots != null && xstate.slots.length >= i + 1) {
					values[j] = xstate.slots[i];
					if (values[j] == 0) {
						values[j] = -1;
					}
				}
				else {
					values[j] = -1;
				}
			}

			int transferValue = m.transferSlot(i, values, block);

			if (state.slots[i] == -1) {
				if (transferValue != -1) {
					changed = true;
					state.slots[i] = transferValue;
				}
			}
			else {
				if (transferValue != state.slots[i]) {
					changed = true;
					state.slots[i] = transferValue;
				}
			}
		}

		// Non-short-circuit |, so mergeNodes always runs.
		return changed | mergeNodes(n, ns, block, m);
	}

	/**
	 * Sets the single entry slot of the given state, then merges the node values.
	 */
	static boolean mergeEntryState(SolverNode n, SolverNode[] ns, BasicBlock block, Transfer m) {
		boolean changed = false;
		NodeState state = (NodeState) n;

		// The entry state has exactly one slot. Predecessor slots are not consulted.
		if (state.slots == null) {
			state.allocateSlots(1);
			state.slotCount = 1;
		}

		// The entry slot comes only from m.entrySlot.
		int transferValue = m.entrySlot(block);

		if (state.slots[0] == -1) {
			if (transferValue != -1) {
				changed = true;
				state.slots[0] = transferValue;
			}
		}
		else {
			if (transferValue != state.slots[0]) {
				changed = true;
				state.slots[0] = transferValue;
			}
		}

		// Non-short-circuit |, so node values are merged even when the slot changed.
		return changed | mergeNodes(n, ns, block, m);
	}
}
