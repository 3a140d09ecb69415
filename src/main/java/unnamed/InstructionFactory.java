package unnamed;

/**
 * Makes the instructions of a Java method body.
 */
public class InstructionFactory {

    /**
     * Makes a new object of the allocation's type into result.
     */
    public Instruction<Edge> createMove(int index, int result, Edge allocation) {
        return new Instruction<>(Instruction.Kind.MOVE, index, result, new int[0], allocation);
    }

    /**
     * Stores value into target as the given type.
     */
    public Instruction<MethodName> createFieldPut(int index, int target, int value, MethodName type) {
        return new Instruction<>(Instruction.Kind.FIELD_PUT, index, target, new int[] {value}, type);
    }

    public Instruction<MethodName> createArrayLoad(int index, int result, int array, int arrayIndex, MethodName elementType) {
        return new Instruction<>(Instruction.Kind.ARRAY_LOAD, index, result, new int[] {array, arrayIndex}, elementType);
    }

    /**
     * A call without an exception value. No call made here is a dynamic one, so no bootstrap method is kept.
     */
    public InvokeInstruction createInvoke(int index, int[] params, int result, CallSite site, Object bootstrap) {
        return new InvokeInstruction(index, result, params, -1, site);
    }

    public InvokeInstruction createInvoke(int index, int exception, int[] params, int result, CallSite site, Object bootstrap) {
        return new InvokeInstruction(index, result, params, exception, site);
    }

    public Instruction<Boolean> createReturn(int index, int value, boolean isPrimitive) {
        return new Instruction<>(Instruction.Kind.RETURN, index, -1, new int[] {value}, isPrimitive);
    }
}
