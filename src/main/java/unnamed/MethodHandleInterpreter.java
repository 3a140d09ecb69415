/*
 * Decides how a call through a constant method handle is handled. It returns an InvokeValue when
 * the call can be modelled, an InvalidValue when the invoke's stack index differs from the
 * target's parameter count, and null to decline. getResultValue gives invoke and newInstance call
 * sites one shared abstract value and every other site an empty result.
 */
package unnamed;

/**
 * Interprets method handle invocations.
 */
public final class MethodHandleInterpreter implements HandlerFactory {
	private final static AbstractValue arrayValue = ValueFactory.create(new int[1]);

	@Override
	public final Handler interpret(Context context, CallSite callSite, MethodInfo methodInfo, ValueNode[] arguments) {
		if (arguments == null || arguments.length == 0) {
			return null;
		}

		ValueNode invocationHandle = arguments[0];

		if (invocationHandle instanceof MethodHandleConstant && 
			(methodInfo.getMethodRef().equals(MethodHandleNodeBuilder.invokeMethod) ||
			(isNewInstanceHandle(invocationHandle) && 
			methodInfo.getMethodRef().equals(MethodHandleNodeBuilder.newInstanceMethod)))) {
			MethodGraph graph = context.getGraph();
			Successor[] linkedNodes = graph.getSuccessors(callSite);

			if (linkedNodes.length != 1) {
				return new InvokeValue(arguments[0]);
			}

			Frame frame = graph.frame;
			MethodInfo invokedMethod = (MethodInfo) ((MethodHandleConstant) arguments[0]).method;
			boolean isStatic = invokedMethod.isStatic();
			boolean isNewInstance = isNewInstanceHandle(arguments[0]);

			if (!isNewInstance && frame.isFixed(linkedNodes[0].getValueIndex(1)) && !isStatic) {
				return null;
			}

			// The receiver is dropped for instance targets, so an argument count of 3 gives 2
			// parameters.
			int invokedMethodParamCount = isStatic? invokedMethod.getArgumentCount() : invokedMethod.getArgumentCount()-1;

			// Successor value index 1 for newInstance, 2 otherwise.
			int instVarIndex = 1 + (isNewInstance?0:1);
			int instructionIndex = linkedNodes[0].getValueIndex(instVarIndex);
			
			Instruction instruction;

			if (!((instruction = context.getInstructions().get(instructionIndex)) instanceof InvokeInstruction)) {
				return new InvokeValue(arguments[0]);
			}

			InvokeInstruction invoke;

			if (!(invoke = (InvokeInstruction)instruction).operand.methodRef.methodSite.isResolved()) {
				return null;
			}

			int vIndex = invoke.getValueIndex(0);

			try {
				// Compares the stack index of the invoke's first value with the parameter count. A
				// lookup that throws IllegalArgumentException is treated like a match.
				if (frame.getStackIndex(vIndex) == invokedMethodParamCount) {
					return new InvokeValue(arguments[0]);
				}
				else {
					return new InvalidValue();
				}				
			}
			catch (IllegalArgumentException ex) {
				return new InvokeValue(arguments[0]);
			}
		}
		else {
			return null;
		}
	}

	private static boolean isNewInstanceHandle(ValueNode invocationHandle) {
		if (invocationHandle instanceof MethodHandleConstant &&
				((MethodHandleConstant) invocationHandle).type.getName().equals(MethodName.NEW_INSTANCE)) {
			return true;
		}
		else {
			return false;
		}
	}

	@Override
	public final AbstractValue getResultValue(Context context,
			CallSite callSite) {
		// Checks the call site's own method ref, not the handle, so every such site gets the same
		// arrayValue.
		if (callSite.methodRef.equals(MethodHandleNodeBuilder.invokeMethod) || 
			callSite.methodRef.equals(MethodHandleNodeBuilder.newInstanceMethod)) {
			return arrayValue;
		}
		else {
			return EmptyResult.INSTANCE;
		}
	}
}
