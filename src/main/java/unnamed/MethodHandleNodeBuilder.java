/*
 * Builds and caches a small synthetic method graph for a context whose node is an InvokeValue over
 * a MethodHandleConstant and whose method is invoke or newInstance. The generated body loads each
 * element of the argument array into fresh slots and converts it to the target's parameter type.
 * It then calls the target and returns either the object slot or the call's result. Every graph
 * query, from edges to views and wrappers, goes through getOrCreateNode, so the first query builds
 * the graph and later ones reuse it.
 */
package unnamed;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Constructs a method graph view for method handle invocations.
 */
public class MethodHandleNodeBuilder extends NodeBuilder {
	/**
	 * Reference to the reflective {@code newInstance} method.
	 */
	public static final MethodRef newInstanceMethod = MethodRef.create(MethodName.NEW_INSTANCE, "newInstance", "([Ljava/lang/Object;)Ljava/lang/Object;");
	/**
	 * Reference to the reflective {@code invoke} method.
	 */
	public static final MethodRef invokeMethod = MethodRef.create(MethodName.INVOKE, "invoke", "(Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;");

	/**
	 * Keyed by caller text plus node text; entries are never removed, and contexts with equal
	 * strings share one graph.
	 */
	private final Map<String, MethodGraph> nodeCache = new LinkedHashMap<String, MethodGraph>();

	@Override
	public final MethodGraph getOrCreateNode(Context node) {
		if (node == null) {
			throw new IllegalArgumentException("node is null");
		}
		// Checked only when assertions are enabled; otherwise the casts below throw
		// ClassCastException for other contexts.
		assert isMethodHandleCall(node);

		MethodInfo invoked = (MethodInfo) ((MethodHandleConstant) ((InvokeValue) node.getNode()).handle).method;
		MethodInfo caller = node.getMethod();

		String key = caller.toString() + "@" + node.getNode().toString();

		MethodGraph graph;

		if((graph = nodeCache.get(key)) == null) {
			graph = buildInvocationNode(caller, invoked, (InvokeValue)node.getNode());
			nodeCache.put(key, graph);
		}

		return graph;
	}

	@Override
	public final MethodGraphView getGraphView(Context caller) {
		return getOrCreateNode(caller);
	}

	@Override
	public final boolean isMethodHandleCall(Context node) {
		if (node == null) {
			throw new IllegalArgumentException("node is null");
		}

		if (!(node.getNode() instanceof InvokeValue)) {
			return false;
		}

		if (!(((InvokeValue)node.getNode()).handle instanceof MethodHandleConstant)) {
			return false;
		}

		// Tests the context's method, which buildInvocationNode also reads as the caller.
		if (!node.getMethod().getMethodRef().equals(invokeMethod) &&
				!node.getMethod().getMethodRef().equals(newInstanceMethod)) {
			return false;
		}

		return true;
	}

	@Override
	public final Iterator<Edge> getIncomingEdges(Context node) {
		if (node == null) {
			throw new IllegalArgumentException("node is null");
		}

		assert isMethodHandleCall(node);

		return getOrCreateNode(node).getIncomingEdges();
	}

	@Override
	public final Iterator<CallSite> getOutgoingEdges(
		Context node) {
		assert isMethodHandleCall(node);

		return getOrCreateNode(node).getOutgoingEdges();
	}

	private MethodGraph buildInvocationNode(MethodInfo caller, MethodInfo invoked,
			InvokeValue callSite) {

		InstructionFactory factory = caller.getClassInfo().getBytecodeContext().getInstructionFactory();

		InstructionBuilder builder = new InstructionBuilder(this, caller, caller.getClassInfo(), caller.isStatic(), false);
		Map<Integer, ParamSlot> paramSlots = new LinkedHashMap<Integer, ParamSlot>();

		// New slots start just past the caller's argument slots, so a caller with 2 arguments
		// starts at 3.
		int slot = caller.getArgumentCount() + 1;

		int argCount = invoked.getArgumentCount(), paramIndex = 0, thisSlot;
		int[] argSlots = new int[argCount];
		int argSlotIndex = 0;

		if (caller.getMethodRef().equals(newInstanceMethod)) {
			MethodName invokedInstanceType = invoked.getClassInfo().getName();

			// For newInstance, the first allocated slot is filled by a move typed with the
			// target's class and becomes argument 0 of the call.
			thisSlot = slot++;
			argSlots[argSlotIndex++] = thisSlot;

			builder.addInstruction(
				invokedInstanceType,
				factory.createMove(builder.instructions.size(), thisSlot, Edge.create(0, invokedInstanceType)),
				true
			);

			// From here on, thisSlot names the array being unpacked: slot 2 for newInstance, slot
			// 3 for invoke.
			thisSlot = 2;
		}
		else {
			thisSlot = 3;
			if (!invoked.isStatic()) {
				// The receiver is copied from slot 2 and converted to the target's first parameter
				// name.
				argSlots[0] = slot++;
				MethodName invokedInstanceType = invoked.getParamName(0);

				builder.addInstruction(
					null,
					factory.createFieldPut(builder.instructions.size(), argSlots[0], 2, invokedInstanceType),
					false
				);
			}
		}

		// Each parameter uses three slots and advances argSlotIndex by two: an index slot
		// registered as the next ParamSlot, the loaded element, and the converted argument.
		// Starting at 3 with an instance target of 2 arguments gives receiver 3, index 4, element
		// 5, argument 6, return slot 7 and argSlotIndex 2.
		for (int i = invoked.isStatic()?0:1;i<argCount;i++) {
			int indexSlot = slot++;
			paramSlots.put(indexSlot, new ParamSlot(paramIndex++));

			int varSlot = slot++;

			builder.addInstruction(null, factory.createArrayLoad(builder.instructions.size(), varSlot, thisSlot, indexSlot, MethodName.OBJECT), false);

			argSlotIndex++;
			argSlots[i] = slot++;
			MethodName invokedInstanceType = invoked.getParamName(i);

			builder.addInstruction(
				null,
				factory.createFieldPut(builder.instructions.size(), argSlots[i], varSlot, invokedInstanceType),
				false
			);

			argSlotIndex++;
		}

		int returnValueSlot = slot++;
		if (caller.getMethodRef().equals(newInstanceMethod)) {
			// Invoked as SPECIAL; the body then returns argSlots[0] rather than the call's result.
			builder.addInstruction(
				null,
				factory.createInvoke(builder.instructions.size(), argSlots, returnValueSlot, 
					CallSite.create(argSlotIndex, invoked.getMethodRef(), InvokeKind.SPECIAL), null),
				false
			);

			builder.addInstruction(
				null,
				factory.createReturn(builder.instructions.size(), argSlots[0], false),
				false
			);
		}
		else {
			InvokeKind invokeKind;
			if (invoked.isStatic()) {
				invokeKind = InvokeKind.STATIC;
			}
			else {
				invokeKind = InvokeKind.VIRTUAL;
			}

			// A constructor target gets the invoke alone, with no return instruction after it.
			if (invoked.getName().equals(MethodName.CONSTRUCTOR)) {
				builder.addInstruction(
					null,
					factory.createInvoke(builder.instructions.size(), argSlots, returnValueSlot,
							CallSite.create(argSlotIndex, invoked.getMethodRef(), invokeKind), null),
					false
				);
			}
			else {
				// The throwable slot takes the next free number without advancing slot, and the
				// body returns the call's value.
				int throwable = slot;
				builder.addInstruction(
					null,
					factory.createInvoke(builder.instructions.size(), throwable, argSlots, returnValueSlot, 
							CallSite.create(argSlotIndex, invoked.getMethodRef(), invokeKind), null),
					false
				);

				builder.addInstruction(
					null,
					factory.createReturn(builder.instructions.size(), returnValueSlot, false),
					false
				);
			}
		}

		// Each instruction was numbered by its list position when added, so the array order
		// matches those numbers.
		Instruction[] instructions = new Instruction[builder.instructions.size()];
		builder.instructions.toArray(instructions);

		return new MethodGraphImpl(
			caller,
			new BytecodeBody(instructions, caller, callSite),
			instructions,
			MethodOptions.defaults(),
			paramSlots
		);
	}

	@Override
	public final boolean shouldSkip(Context context, ClassInfo classInfo) {
		// No class is ever skipped.
		return false;
	}

	@Override
	public final GraphWrapper createWrapper(Context context) {
		return new GraphWrapper(getOrCreateNode(context));
	}
}
